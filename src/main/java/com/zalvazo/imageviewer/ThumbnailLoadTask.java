/*
 * Loads a thumbnail for an ImageView without blocking the UI thread. loadInto first checks whether
 * the view already runs a task for the same key. It then reuses a bitmap from StartActivity's
 * cache, or binds itself to the view through a transparent TaskDrawable and executes. In the
 * background, decodeImage reads a stored file from the app's cache directory, picked by
 * MainActivity's HD setting and column count, or else falls back to the image's EXIF thumbnail,
 * rotated by its EXIF orientation. deliverBitmap shows the result only while the view's drawable
 * still points back to this task; when nothing was decoded it passes the item on to a new
 * ImageLoadTask.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

class ThumbnailLoadTask extends AsyncTask<Integer, Void, Bitmap> {
	/**
	 * Held weakly so a discarded view can be collected mid-decode; deliverBitmap then finds null
	 * and only clears the task's state.
	 */
	private final WeakReference<ImageView> imageRef;
	public String filePath;
	public int orientation;
	Uri uri;
	boolean useExif;
	/**
	 * Static, so one assignment affects every task: cancelled stops any task before it decodes,
	 * and cacheOnly turns off the EXIF fallback in decodeImage.
	 */
	public static boolean cancelled = false;
	public static boolean cacheOnly = false;
	/**
	 * Set only once the background step starts, so a queued task that has not started yet has null
	 * here and is cancelled even by a request with the same key.
	 */
	private String currentKey;
	private boolean cancelRequested;
	private boolean fromCache;
	private Context context;
	int requestId;
	
	public ThumbnailLoadTask(ImageView view)  {
		imageRef = new WeakReference<ImageView>(view);
	}
	    
    // Find the dispatched task associated with the given ImageView
    private static ThumbnailLoadTask taskFromView(ImageView view) {
        if (view != null) {
            final Drawable drawable = view.getDrawable();
            if (drawable instanceof TaskDrawable) {
                final TaskDrawable taskDrawable = (TaskDrawable) drawable;
                return taskDrawable.getTask();
            }
        }
        return null;
    }
    
    /**
     * Returns false only when the view's task already holds the same key, e.g. bound to 7 and
     * asked for 7; asked for 8, it cancels the old task without interrupting it and returns true.
     * cancelRequested is also set so decodeInBackground sees the cancel.
     */
    public static boolean cancelPotentialWork(Integer key, ImageView view) {
        final ThumbnailLoadTask task = taskFromView(view);

        if (task != null) {
            final String holderKey = task.currentKey;
            if (holderKey != null && holderKey.equals(String.valueOf(key))) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                task.cancel(false);
                task.cancelRequested = true;
            }
        }
        // No task associated with the ImageView, proceed with this task
        return true;
    }
    
    /**
     * A transparent placeholder that lets the view itself record which task owns it, while keeping
     * that task only weakly reachable.
     */
    static class TaskDrawable extends ColorDrawable {
        private final WeakReference<ThumbnailLoadTask> taskRef;

        public TaskDrawable(ThumbnailLoadTask itemView) {
            super(Color.TRANSPARENT);
            
            taskRef = new WeakReference<ThumbnailLoadTask>(itemView);
        }
        	
        public ThumbnailLoadTask getTask() {
            return taskRef.get();
        }
        
    }
    
    /**
     * key is the prefix of the cache file names; an IOException from reading the EXIF data
     * propagates to decodeInBackground.
     */
    Bitmap decodeImage(String key) throws IOException {
    	DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
    	
    	float density;
    	density = displayMetrics.density;
    	
    	Bitmap bThumb = null;
    	Bitmap cThumb = null;
    	Bitmap dThumb = null;

    	float longSize = displayMetrics.heightPixels;
    	if(displayMetrics.widthPixels > displayMetrics.heightPixels) longSize = displayMetrics.widthPixels;
    	
    	String root = context.getCacheDir().getPath();
    	File ldt = new File(root, key + "-LDT" + ".img");
    	File sdt = new File(root, key + "-SDT" + ".img");
    	File xlt = new File(root, key + "-XLT" + ".img");
    	File smt = new File(root, key + "-SMT" + ".img");

    	// inScaled false keeps the stored file's pixel size instead of scaling it by screen
    	// density.
    	BitmapFactory.Options tOptions = new BitmapFactory.Options();
    	tOptions.inDither = false;
    	tOptions.inScaled = false;
    	tOptions.inPreferQualityOverSpeed  = false;
    	tOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	
    	// With HD on, only the file matching columnCount 0, 1 or 2 is read, into bThumb, cThumb or
    	// dThumb; any other count reads nothing. With HD off only the LDT file is read, into
    	// cThumb.
    	if(MainActivity.useThumbnailHd) {
    		if(MainActivity.columnCount == 0 && xlt.exists()) bThumb = BitmapFactory.decodeFile(xlt.getPath(), tOptions);
    		if(MainActivity.columnCount == 1 && ldt.exists()) cThumb = BitmapFactory.decodeFile(ldt.getPath(), tOptions);
    		if(MainActivity.columnCount == 2 && smt.exists()) dThumb = BitmapFactory.decodeFile(smt.getPath(), tOptions);
    	}
    	else {
    		if(ldt.exists()) {
    	    	cThumb = BitmapFactory.decodeFile(ldt.getPath(), tOptions);
    			
    		}
    	}
    	
    	// fromCache ends true exactly when some stored file was decoded; the EXIF fallback runs
    	// only when cacheOnly is false and none was.
    	if(cacheOnly == false) {
    		// no stored thumbnail: use the EXIF thumbnail of the file
    		if(cThumb == null && bThumb == null && dThumb == null) {
				ExifInterface e = new ExifInterface(filePath);
				
				if(e.getThumbnail() != null) {
					// ThumbnailUtils.extractThumbnail crops and scales the decoded EXIF image to a
					// cellSize by cellSize square.
					cThumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(e.getThumbnail(), 0, e.getThumbnail().length), MainActivity.cellSize, MainActivity.cellSize);
				}
				fromCache = false;
				
				// get orientation of the image
				orientation = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
				// a mirrored code takes the rotation of its code
				if(orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) orientation = 0;
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE) orientation = 90;
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) orientation = 180;
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSPOSE) orientation = 270;
			}
			else fromCache = true;
    	}
    	else fromCache = cThumb != null || bThumb != null || dThumb != null;
    	
    	// HD cache hits for column counts 0 and 2 are returned as stored. Column 1 and the EXIF
    	// path fall through.
    	if(fromCache == true && MainActivity.useThumbnailHd) {
    		// Column count 1 is not returned here; its cThumb goes through the matrix step below
    		// with an identity matrix, since fromCache is true.
    		if(MainActivity.columnCount == 0) {
    			if(dThumb != null) dThumb.recycle();
    			if(cThumb != null) cThumb.recycle();
    			return bThumb;
    		}
    		else if(MainActivity.columnCount == 2) {
    			if(bThumb != null) bThumb.recycle();
    			if(cThumb != null) cThumb.recycle();
    			return dThumb;
    		}
    	}
    	
    	// Cache files are stored already turned, so only the EXIF thumbnail is rotated.
    	Matrix o = new Matrix(); if(fromCache == false) o.setRotate(orientation);
    	// rotate the thumbnail by the EXIF orientation
    	if(cThumb != null) {
    	    // The rotation matrix maps the whole cThumb, so a 90 or 270 turn swaps its width and
    	    // height.
    	    bThumb = Bitmap.createBitmap(cThumb, 0, 0, cThumb.getWidth(), cThumb.getHeight(), o, false);
    	}
    	else bThumb = null;
    	
    	// createBitmap can hand back its source unchanged when the matrix does nothing, so cThumb
    	// is recycled only when a new bitmap was made.
    	if(cThumb != null && cThumb != bThumb) { cThumb.recycle(); }
    	
    	return bThumb;
    }
    
	/**
	 * Returns null without decoding when any cancel flag is set. An IOException also yields null,
	 * which deliverBitmap turns into an ImageLoadTask handoff.
	 */
	protected Bitmap decodeInBackground(Integer... p0) {
		currentKey = p0[0].toString();
		Bitmap rv = null;
		String rid = p0[0].toString();
		// A folder item's cache files are named, as ImageLoadTask names them, after its file name
		// plus "D", so they never meet a media store id's.
		if (useExif) rid = filePath.substring(filePath.lastIndexOf("/") + 1) + "D";
		
		try {
			if(ThumbnailLoadTask.cancelled || cancelRequested || isCancelled()) return null;
		
			if(ThumbnailLoadTask.cancelled || cancelRequested) return null;
			rv = decodeImage(rid);
		}
		catch(IOException ioe)
		{
		      ioe.printStackTrace();
		}
		return rv;
	}
    
	protected void deliverBitmap(Bitmap bitmap) {
		if (isCancelled()) {
			AA.Stop(1);
			if(bitmap != null) bitmap.recycle();
			bitmap = null;
		}
		
		final ImageView imageView = imageRef.get();
    	
		if(imageView != null) {
			if(bitmap != null) {
				// deliver only if this task is still bound to the view
				if (this == taskFromView(imageView)) {
					if (imageView != null) {
						StartActivity.cacheBitmap(filePath, bitmap);
						imageView.setImageBitmap(bitmap);
						if(fromCache == true) StartActivity.cacheBitmap(filePath, bitmap);
					}
				}
			}
			else {
				// nothing decoded: hand the request over to the image load task
				ImageLoadTask loadTask = new ImageLoadTask(imageView);
				
				loadTask.filePath = filePath;
				loadTask.rotation = orientation;
				loadTask.uri = uri;
				loadTask.useExif = useExif;
				loadTask.load(requestId, imageView, context);
			}
		}
        
        // After delivery the task drops its key, path and context so a finished task holds no
        // context.
        currentKey = null;
        filePath = null;
        context = null;
  	}
	
	/**
	 * filePath, orientation, uri and useExif must be set before this call, because the cache
	 * lookup and both handoffs read them.
	 */
	public void loadInto(Integer key, ImageView imageView, Context ctx) {
		if (cancelPotentialWork(key, imageView)) {
			Bitmap cached = StartActivity.getCachedBitmap(filePath);
			if(cached != null) {
				// use existing thumbnail
				imageView.setImageBitmap(cached);
				
				// On a cache hit, an ImageLoadTask is also started for the same item, but only
				// while ZoomGrid reports idle scrolling and columnCount is 0.
				if(ZoomGrid.scrollIdle && MainActivity.columnCount == 0) {
					ImageLoadTask loadTask = new ImageLoadTask(imageView);
					loadTask.filePath = filePath;
					loadTask.rotation = orientation;
					loadTask.uri = uri;
					loadTask.useExif = useExif;
					loadTask.load(key, imageView, ctx);
				}
			}
			else {
				// The drawable is set before execute so that cancelPotentialWork and deliverBitmap
				// can find this task through the view.
				final TaskDrawable asyncDrawable = new TaskDrawable(this);
				imageView.setImageDrawable(asyncDrawable);
				// context and requestId must be stored before execute, because decodeImage and
				// deliverBitmap read them. An AsyncTask can be executed once, so each request
				// needs a new instance.
				context = ctx;
				requestId = key;
				execute(key);
			}
		}
	}
	
	@Override protected Bitmap doInBackground(Integer... p0) { return decodeInBackground(p0); }
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		deliverBitmap(bitmap);
	}
}
