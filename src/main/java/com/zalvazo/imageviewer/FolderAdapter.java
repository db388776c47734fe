/*
 * Binds each cursor row describing an image bucket to a square grid cell that shows a title, a
 * count, an optional caption, a check mark and a thumbnail. Inflated cells are reused through a
 * holder kept in the view tag, so every bind must reset anything a recycled cell could carry over.
 * Cell size, zoom, label visibility and selection mode are read from static fields on
 * StartActivity and ZoomGrid, so those must be set before the grid asks for views. The thumbnail
 * is handed to a new BitmapLoader with the row's file path and orientation.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;

public class FolderAdapter extends SimpleCursorAdapter {

	class FolderViewHolder {
		ImageView thumbnail;
		TextView title;
        TextView caption;
		TextView count;
		ImageView checkedIcon;
	}
	
	private Context context;
	public FolderAdapter(Context context, int layout, Cursor cursor, String from[], int to[], int flags)
	{
		super(context, layout, cursor, from, to, flags);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
                final FolderViewHolder holder;
		final Cursor cursor = getCursor();
            	// Every column read below comes from the row at the cursor's current position, so
            	// the cursor must be moved first.
            	cursor.moveToPosition(position);

            	// Besides the media columns, the cursor must carry "bucket_display_name" and the
            	// "BkCount" column.
            	final String title = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
            	final int count = cursor.getInt(cursor.getColumnIndex("BkCount"));
            	final int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            	final String mediaData = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            	final int mediaOrientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            
            	// Only a fresh cell is inflated and has its children looked up; a recycled cell
            	// gets the holder that was stored in its tag.
            	if (convertView == null) {
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folder_view, parent, false);
			holder = new FolderViewHolder();
			holder.title = convertView.findViewById(R.id.T1);
			holder.caption = convertView.findViewById(R.id.T2);
			holder.count = convertView.findViewById(R.id.T3);
			holder.checkedIcon = convertView.findViewById(R.id.Checked);
			holder.thumbnail = convertView.findViewById(R.id.Pic1);
			convertView.setTag(holder);
			
			context.getApplicationContext().getResources().getDisplayMetrics();
		} else {
			holder = (FolderViewHolder)convertView.getTag();	
		}
            
        // Size and scale are set on every bind, so a recycled cell follows the current cell width
        // and zoom.
        convertView.getLayoutParams().width = StartActivity.cellWidth;
        convertView.getLayoutParams().height = StartActivity.cellWidth;
        convertView.setScaleX(ZoomGrid.zoomScale);
        convertView.setScaleY(ZoomGrid.zoomScale);
        holder.title.setText(title);
        holder.count.setText(" " + String.valueOf(count) + " ");
        // The mark is hidden first so a recycled cell never keeps a check from its earlier
        // position; it is shown again only if the grid reports this position as checked.
        holder.checkedIcon.setVisibility(View.GONE);
        
        if (!StartActivity.showLabels)
        {
            holder.caption.setVisibility(View.GONE);
        } else {
            holder.caption.setVisibility(View.VISIBLE);
            // bucketPaths is indexed by the same position as the cursor; a position past its end
            // leaves the caption text unchanged.
            if (position < StartActivity.bucketPaths.length)
            holder.caption.setText(StartActivity.bucketPaths[position]);
        }

        if (StartActivity.actionModeActive)
        {
        	// The adapter must be attached to a GridView, because the parent is cast to read its
        	// checked positions.
        	final GridView grid = (GridView)parent;
        	SparseBooleanArray checkedItems = grid.getCheckedItemPositions();
        	if (checkedItems.get(position))
		{
			holder.checkedIcon.setVisibility(View.VISIBLE);
		}
        }
            
        final BitmapLoader loader = new BitmapLoader(holder.thumbnail);
		loader.sourcePath = mediaData;
		loader.rotation = mediaOrientation;
        
        loader.load(mediaId, holder.thumbnail, context); 
		
		return convertView;
	}
}
