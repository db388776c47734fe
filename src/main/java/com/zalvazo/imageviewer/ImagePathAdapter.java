/*
 * Fills a grid with images named by path strings, each shown as a square cell. Each cell's size
 * comes from MainActivity.columnWidth and its scale from ZoomGrid.zoomScale. View holders avoid
 * repeated lookups in recycled cells. The file name label and the check icon follow MainActivity's
 * label and action-mode flags. Each cell starts its own load, using ImageLoadTask or
 * ThumbnailLoadTask depending on MainActivity.fastMode.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;

import java.util.List;

public class ImagePathAdapter extends ArrayAdapter<String> {

	private Context context;

	List<String> paths = null;
	/**
	 * Put in front of each list entry to form the path handed to the loaders.
	 */
	String pathPrefix;
	
	public ImagePathAdapter(Context context, int resource, List<String> filePathStrings) {
		super(context, resource, filePathStrings);
		this.context = context;
		paths = filePathStrings;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String filePath = paths.get(position);
		
		String imgFilePath = paths.get(position);
		// Keeps the text after the last '/', so "/sdcard/a/b.jpg" gives "b.jpg"; a path with no
		// '/' gives -1 + 1 = 0 and is kept whole.
		String fileName = imgFilePath.substring(imgFilePath.lastIndexOf("/")+1);

		ImagePathViewHolder holder;
		
		// Reuse the recycled view if there is one, otherwise inflate a new one
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.activity_disp_pic, parent, false);
			
			holder = new ImagePathViewHolder();

			holder.thumbnail = convertView.findViewById(R.id.Pic1);
	        holder.fileName = convertView.findViewById(R.id.ImgFileName);
	        holder.checkedIcon = convertView.findViewById(R.id.CheckedMain);
			convertView.setTag(holder);			
		} else {
			holder = (ImagePathViewHolder) convertView.getTag();
		}

		// Set on every bind rather than only at inflation, so recycled cells pick up the current
		// column width and zoom.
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
			// Assumes the parent is a GridView; the icon shows only for positions the grid reports
			// as checked.
			if (((GridView)parent).getCheckedItemPositions().get(position)) {
				holder.checkedIcon.setVisibility(View.VISIBLE);
			}
		}
		// Every bind starts a new load into the holder's ImageView, keyed by position.
		if (!MainActivity.fastMode) {
			ImageLoadTask imageLoadTask = new ImageLoadTask(holder.thumbnail);
			imageLoadTask.filePath = pathPrefix + filePath;
			imageLoadTask.useExif = true;
			imageLoadTask.load(position, holder.thumbnail, context);
		}
		else {
			ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(holder.thumbnail);
			thumbnailLoadTask.filePath = pathPrefix + filePath;
			thumbnailLoadTask.useExif = true;
			thumbnailLoadTask.loadInto(position, holder.thumbnail, context);
		}
		return convertView;
	}

	/**
	 * Stored as the cell's tag so that recycled cells skip findViewById.
	 */
	class ImagePathViewHolder  {
	    ImageView thumbnail;
		TextView fileName;
		ImageView checkedIcon;
	}	
	
	
}
