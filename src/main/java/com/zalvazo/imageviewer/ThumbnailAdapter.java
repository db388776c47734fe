/*
 * Binds each cursor row of MediaStore images to a square grid cell that shows a thumbnail, an
 * optional file name and a check mark. Inflated cells are reused through a holder stored in the
 * view tag. Cell size, zoom, label visibility, selection mode and fast mode are read from static
 * fields on MainActivity and ZoomGrid. MainActivity.fastMode chooses the loader: ImageLoadTask
 * normally, or ThumbnailLoadTask in fast mode. Each loader is given the row's path and orientation
 * before loading.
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

public class ThumbnailAdapter extends SimpleCursorAdapter {

	class ThumbnailViewHolder {
		ImageView thumbnail;
		TextView name;
		ImageView checkedIcon;
	}
	
	private Context context;
	public ThumbnailAdapter(Context context, int layout, Cursor cursor, String from[], int to[], int flags)
	{
		super(context, layout, cursor, from, to, flags);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final ThumbnailViewHolder holder;
		final Cursor cursor = getCursor();
        // The cursor is moved to the row first, because the id, path, name and orientation are all
        // read from its current row.
        cursor.moveToPosition(position);

        final int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        final String mediaData = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        final String mediaName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
        final int mediaOrientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
        
        // Only a fresh cell is inflated and has its children looked up; a recycled cell gets its
        // holder back from its tag.
        if (convertView == null) {
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_disp_pic, parent, false);
			holder = new ThumbnailViewHolder();
			holder.thumbnail = convertView.findViewById(R.id.Pic1);
			holder.name = convertView.findViewById(R.id.ImgFileName);
			holder.checkedIcon = convertView.findViewById(R.id.CheckedMain);
			convertView.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder)convertView.getTag();	
		}
        
        // Size and scale are applied on every bind, so a recycled cell follows the current column
        // width and zoom.
        convertView.getLayoutParams().width = MainActivity.columnWidth;
        convertView.getLayoutParams().height = MainActivity.columnWidth;
        convertView.setScaleX(ZoomGrid.zoomScale);
        convertView.setScaleY(ZoomGrid.zoomScale);
        // The check mark is hidden first so a recycled cell never keeps a mark from another
        // position; it is shown again only when the grid reports this position as checked.
        holder.checkedIcon.setVisibility(View.GONE);
        if (!MainActivity.showFileLabels)
        {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(mediaName);
        }

        if (MainActivity.actionModeActive)
        {
        	// The parent must be a GridView, because its checked positions decide whether the mark
        	// is shown.
        	final GridView grid = (GridView)parent;
        	SparseBooleanArray checkedItems = grid.getCheckedItemPositions();
        	if (checkedItems.get(position))
		{
			holder.checkedIcon.setVisibility(View.VISIBLE);
		}
        }
        
        // Both loaders get the row's id, target view and context. Only the field name for the
        // rotation differs between them.
        if (!MainActivity.fastMode)
        {
        	final ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail);
			loadTask.filePath = mediaData;
			loadTask.rotation = mediaOrientation;
        	loadTask.load(mediaId, holder.thumbnail, context);
        } else {
        	final ThumbnailLoadTask loadTask = new ThumbnailLoadTask(holder.thumbnail);
			loadTask.filePath = mediaData;
			loadTask.orientation = mediaOrientation;
        	loadTask.loadInto(mediaId, holder.thumbnail, context);
        }
		
		return convertView;
	}
}
