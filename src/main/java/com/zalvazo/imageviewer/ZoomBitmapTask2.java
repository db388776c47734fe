/*
 * Renders the zoomed preview for a ZoomView in the background and hands the result to that view.
 * Before executing, the caller sets the size and crop fields. decodeInBackground then copies them
 * into AA's statics under AA.lockA and calls AA.applyZoom, followed by the normalize, white
 * balance and levels calls the active ImageDetailActivity asks for. A render counts as complete
 * only when AA.zoomResultSum equals the screen width times viewHeight, and both the background
 * step and deliverBitmap test this. deliverBitmap acts only if the view is still the activity's
 * currentView.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class ZoomBitmapTask2 extends AsyncTask<String, Void, Bitmap>
{
	private final WeakReference<ZoomView> viewRef;
	
	/**
	 * Written into AA's statics at the start of each render, so they must be set before execute.
	 */
	public float transformHeight, transformWidth;
	int cropX, cropY;
	public static String lastKey;
	int sourceWidth, sourceHeight, viewWidth, viewHeight;
	float viewScale;
	Context context;
	float scale, doubleTapScale, maxScale;
	
	final Object syncLock = new Object();
	
	public ZoomBitmapTask2(ZoomView view, Context c) {
		viewRef = new WeakReference<ZoomView>(view);
		context = c;
	}
	
	/**
	 * Draws the source into a new width×height bitmap. For 90 or 270 the scale axes swap, since
	 * the source's width lands on the output's height. Example: 400×300 at rotate 90 into width
	 * 300, height 400 gives scale 1 by 1. The turn about the origin puts the image at x from -300
	 * to 0, and postTranslate(300, 0) moves it back. 180 is shifted by both sides. Any other angle
	 * is a plain scale, and a null source gives null.
	 */
	public static Bitmap rotateAndScale(Bitmap originalImage, int width, int height, int rotate)
	{
		Matrix m = new Matrix();
		if(originalImage == null) return null;
	    
	    m.setScale((float)width / (float)originalImage.getWidth(), (float)height / (float)originalImage.getHeight());
        if (rotate == 90 || rotate == 270) {
        	m.setScale((float)height / (float)originalImage.getWidth(), (float)width / (float)originalImage.getHeight());
            m.postRotate(rotate, 0.0f, 0.0f);
            if (rotate == 90) m.postTranslate(width, 0);
            if (rotate == 270) m.postTranslate(0, height);
        }
        
       	if (rotate == 180) {
            m.postRotate(rotate, 0.0f, 0.0f);
            m.postTranslate(width, height);
        }

		// The output is RGB_565, without alpha, so the paint dithers and filters while drawing.
		Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		// resize the Bitmap to desired values
		Canvas canvas = new Canvas(resizedBitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawBitmap(originalImage, m, paint);
	
		// get the Bitmap from the Canvas
		return resizedBitmap;
	}
	
	// create the scaled full image once, after the first load
	private void updateFullImage() {
		// Builds reducedBitmap only while it is null, so it is made once until something clears
		// it.
		if(ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.firstLoad == false && AA.fullBitmap != null && AA.reducedBitmap == null) {
			Point d = ZoomBitmapTask.computeTargetSize(sourceWidth, sourceHeight);
			AA.reducedBitmap = ZoomBitmapTask2.rotateAndScale(AA.fullBitmap, d.x, d.y, 0);
		}
	}
	
	protected Bitmap decodeInBackground(String... p0)
	{
		AA.Stop(1);
		AA.disable();
		
		Bitmap rv3 = null;
		
		// The shared fields are written and the calls that follow run under one hold of AA.lockA,
		// so no other block synchronized on that lock can change them in between.
		synchronized(AA.lockA) {
			AA.transformHeight = transformHeight;
			AA.transformWidth = transformWidth;
			AA.cropX = cropX;
			AA.cropY = cropY;
			AA.clipWidth = (int)ImageLoader.screenWidth;
			AA.clipHeight = (int)ImageLoader.screenHeight;
		
			if(ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.firstLoad == false && AA.screenBitmap != null && AA.fullBitmap != null) AA.applyZoom(AA.screenBitmap, AA.fullBitmap, sourceWidth, sourceHeight, viewWidth, viewHeight, viewScale, 1);
		
			// The completeness test, e.g. screenWidth 1080 and viewHeight 1920 must give
			// zoomResultSum 2073600. Otherwise no filter runs and null is returned.
			if(ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.firstLoad == false && AA.zoomResultSum == (int)ImageLoader.screenWidth*viewHeight) {
				if(ImageDetailActivity.activeInstance != null && AA.fullBitmap != null && AA.screenBitmap != null && ImageDetailActivity.activeInstance.dNormalize) AA.applyNormalize(AA.fullBitmap, AA.screenBitmap, viewWidth, viewHeight, 0);
				if(ImageDetailActivity.activeInstance != null && AA.fullBitmap != null && AA.screenBitmap != null && ImageDetailActivity.activeInstance.whiteBalance) AA.applyWhiteBalance(AA.fullBitmap, AA.screenBitmap, viewWidth, viewHeight, 0);

				// previewBitmap is rebuilt each pass as a copy of the normalized/white-balanced
				// result before levels.
				if(AA.previewBitmap != null) { AA.previewBitmap.recycle(); AA.previewBitmap = null; }
				if(AA.screenBitmap != null) {
					AA.previewBitmap = AA.screenBitmap.copy(Bitmap.Config.ARGB_8888, false);
				}

				// Levels are applied only when at least one of brightness, contrast, saturation or
				// temperature is nonzero.
				if(ImageDetailActivity.activeInstance != null && (ImageDetailActivity.activeInstance.brightness != 0.0f || ImageDetailActivity.activeInstance.contrast != 0.0f || ImageDetailActivity.activeInstance.saturation != 0.0f || ImageDetailActivity.activeInstance.temperature != 0.0f)) if(AA.previewBitmap != null && AA.screenBitmap != null) AA.applyLevels(AA.previewBitmap, AA.screenBitmap, viewWidth, viewHeight, ImageDetailActivity.activeInstance.brightness, ImageDetailActivity.activeInstance.saturation, ImageDetailActivity.activeInstance.contrast, (int)ImageDetailActivity.activeInstance.temperature, true, false);
				
				// A result is returned only when nothing is processing and viewScale is exactly
				// 1.0. It is an RGB_565 copy, so the view gets its own bitmap rather than
				// previewBitmap.
				if(AA.processing == false && viewScale == 1.0f) rv3 = (ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.firstLoad == false && AA.previewBitmap != null) ? AA.previewBitmap.copy(Bitmap.Config.RGB_565, false) : null;
			}
		}
		// Runs outside the lock after every render attempt, complete or not.
		updateFullImage();
		return rv3;
	}
	
	public void setSourceSize(int x, int y) {
		sourceWidth = x; sourceHeight = y;
	}
	
	/**
	 * viewHeight set here also enters the completeness test in both decodeInBackground and
	 * deliverBitmap.
	 */
	public void setSize(int w, int h, float scale) {
		viewWidth = w; viewHeight = h; viewScale = scale;
	}
	
	protected void deliverBitmap(Bitmap bitmap) {
		
		// Nothing is applied unless AA.screenBitmap exists and the view is still alive.
		if(this.viewRef != null && AA.screenBitmap != null) {
			ZoomView imageView = viewRef.get();
	
			if(ImageDetailActivity.activeInstance != null && imageView != null && imageView == ImageDetailActivity.activeInstance.currentView) {
				if(AA.reducedBitmap != null) { imageView.cacheWidth = AA.reducedBitmap.getWidth(); imageView.cacheHeight = AA.reducedBitmap.getHeight(); }
				
				// The same completeness test as the background step: only then does the view
				// switch to its cache, clamp, redraw and re-enable the edit controls.
				if((int)((int)ImageLoader.screenWidth*viewHeight) == AA.zoomResultSum) {
					imageView.setUseCache(true);
					imageView.clampPosition(true);
					imageView.invalidate();
					if(ImageDetailActivity.activeInstance != null) ImageDetailActivity.activeInstance.setEditControlsEnabled(true);
					if(ImageDetailActivity.activeInstance != null) ImageDetailActivity.activeInstance.invalidateOptionsMenu();
				}
				
				// The bitmap swap also needs the view itself unzoomed at scale 1.0. The old bitmap
				// is recycled first, and when bitmap is null both references are null, so the
				// recycle below is skipped.
				if(imageView.scale == 1.0 && (int)((int)ImageLoader.screenWidth*viewHeight) == AA.zoomResultSum && AA.processing == false) {
					if(imageView.bitmap != null) {
						imageView.bitmap.recycle(); imageView.bitmap = null;
					}
					
					if(bitmap != null) imageView.bitmap = bitmap;
					if(imageView.bitmap != bitmap) bitmap.recycle();
				
					imageView.thumbWidth = viewWidth;
					imageView.thumbHeight = viewHeight;
					imageView.centerContent();
					imageView.busy = true;
					imageView.setBackgroundColor(Color.TRANSPARENT);
				}
		
				// Set for the current view whether the render completed or not.
				imageView.fitToView = true;
			}

		}
		lastKey = null;
		context = null;
	}
	
	@Override
	protected Bitmap doInBackground(String... p0) { return decodeInBackground(p0); }
	
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		deliverBitmap(bitmap);
	}
}
