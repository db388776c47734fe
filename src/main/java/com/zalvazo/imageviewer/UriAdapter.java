/*
 * Fills a grid with images given as content Uris, as square cells sized by
 * MainActivity.columnWidth and scaled by ZoomGrid.zoomScale. Cells are recycled through view
 * holders. The label shows the last segment of the Uri path, and the check icon appears only in
 * action mode for checked positions. In full mode, ImageLoadTask gets the Uri alone; in fast mode,
 * ThumbnailLoadTask gets both the Uri and its path.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;

import java.util.List;

public class UriAdapter extends ArrayAdapter<Uri> {

	private Context context;

	List<Uri> uris = null;

	public UriAdapter(Context context, int resource, List<Uri> uris) {
		super(context, resource, uris);
		this.context = context;
		this.uris = uris;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Uri uri = uris.get(position);
		
		String imgUriPath = uris.get(position).getPath();
		// Takes the text after the last '/' of the Uri path, so ".../media/42" gives "42"; with no
		// '/', the whole path is kept.
		String fileName = imgUriPath.substring(imgUriPath.lastIndexOf("/")+1);

		UriViewHolder holder;

		// Reuse the recycled view if there is one, otherwise inflate a new one
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.activity_disp_pic, parent, false);

			holder = new UriViewHolder();

			holder.thumbnail = convertView.findViewById(R.id.Pic1);
			holder.fileName = convertView.findViewById(R.id.ImgFileName);
			holder.checkedIcon = convertView.findViewById(R.id.CheckedMain);
			convertView.setTag(holder);			
		} else {
			holder = (UriViewHolder) convertView.getTag();
		}

		// Reapplied on every bind so recycled cells follow the current width and zoom.
		convertView.getLayoutParams().width = MainActivity.columnWidth;
		convertView.getLayoutParams().height = MainActivity.columnWidth; 
		convertView.setScaleX(ZoomGrid.zoomScale);
		convertView.setScaleY(ZoomGrid.zoomScale);
		
		// The check icon is hidden unless the item is checked
		holder.checkedIcon.setVisibility(View.GONE);
		if (!MainActivity.showFileLabels) {
			holder.fileName.setVisibility(View.GONE);
		}
		else {
			holder.fileName.setVisibility(View.VISIBLE);
			holder.fileName.setText(fileName);
		}
		if (MainActivity.actionModeActive) {
			// The parent must be a GridView, because its checked positions decide whether the icon
			// shows.
			if (((GridView)parent).getCheckedItemPositions().get(position)) {
				holder.checkedIcon.setVisibility(View.VISIBLE);
			}
		}
		if (!MainActivity.fastMode) {
			ImageLoadTask imageLoadTask = new ImageLoadTask(holder.thumbnail);
			imageLoadTask.uri = uris.get(position);
			imageLoadTask.useExif = true;
			imageLoadTask.load(position, holder.thumbnail, context);
		}
		else {
			// Fast mode also passes the Uri's path as filePath, next to the Uri itself.
			ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(holder.thumbnail);
			thumbnailLoadTask.uri = uri;
			thumbnailLoadTask.filePath = imgUriPath;
			thumbnailLoadTask.useExif = true;
			thumbnailLoadTask.loadInto(position, holder.thumbnail, context);
		}

		return convertView;
	}

	/**
	 * Holds the cell's three views and is saved as the view tag for reuse.
	 */
	class UriViewHolder  {
		ImageView thumbnail;
		TextView fileName;
		ImageView checkedIcon;
	}	
}
