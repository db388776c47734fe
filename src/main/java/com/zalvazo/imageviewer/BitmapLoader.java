/*
 * Loads a thumbnail for a grid ImageView on a background AsyncTask. It reads the image from
 * per-key JPEG files in the app cache directory, or, when none are found, decodes the source image
 * at a reduced sample size and renders the cached sizes through AA.applyZoom or a Matrix rotation.
 * load() first checks StartActivity's in-memory cache; otherwise it puts a LoaderDrawable on the
 * view that weakly points back to the task, so a later load on the same view can find and cancel
 * it through cancelPrevious. doInBackground runs loadBitmap under AA.lockB, and AA's static
 * transform fields are set under AA.lockA before each render. showBitmap shows the result only if
 * the view's drawable still points at this task.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

// ######################################
// ##### Background Bitmap Loader #######
// ######################################

class BitmapLoader extends AsyncTask<Integer, Void, Bitmap> {
	
	/**
	 * Weak, so a pending task does not keep the ImageView alive.
	 */
	private final WeakReference<ImageView> imageViewRef;
	/**
	 * Set from the Integer key in doInBackground, compared as a string in cancelPrevious and
	 * cleared in showBitmap; it is null until the task starts.
	 */
	private String cacheKey;
	/**
	 * Set by cancelPrevious when the view is taken for another key; loadBitmap checks it together
	 * with isCancelled before each step.
	 */
	private boolean stale;
	private Context context;
	/**
	 * gridSize at the time of load; showBitmap puts the result in the memory cache only if the
	 * grid size has not changed since.
	 */
	private int mode;
	/**
	 * Becomes true only when the thumbnails were rendered fresh rather than read from disk, so
	 * showBitmap fades them in.
	 */
	private boolean fadeIn = false;
	public String sourcePath;
	public int rotation;
	/**
	 * Static and shared by all loaders; while true, loadBitmap skips rendering steps and discards
	 * its results.
	 */
	public static boolean paused;
	/**
	 * When true, a miss in the disk cache starts no rendering, so loadBitmap returns null unless
	 * cache files exist.
	 */
	public static boolean noDiskCache;

	public BitmapLoader(ImageView imageView) {
		imageViewRef = new WeakReference<ImageView>(imageView);
	}

	/**
	 * Returns the loader recorded in the view's LoaderDrawable, or null if the view holds any
	 * other drawable or the loader has been collected.
	 */
	private static BitmapLoader getTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoaderDrawable) {
				LoaderDrawable loaderDrawable = (LoaderDrawable)drawable;
				return loaderDrawable.getLoader();
			}
		}
		return null;
	}

	/**
	 * Returns false only when the view already has a loader for the same key, so the caller does
	 * not start a duplicate. A loader for a different key, or one not yet started (key still
	 * null), is cancelled without interrupting and marked stale. For example, a view loading key 7
	 * that gets a call for key 9 sees "7" differ from "9", so the old task is cancelled and true
	 * is returned.
	 */
	public static boolean cancelPrevious(Integer cacheKey, ImageView imageView) {
		BitmapLoader loader = getTask(imageView);
		if (loader != null) {
			final String key = loader.cacheKey;
			if (key == null || !key.equals(String.valueOf(cacheKey))) {
				loader.cancel(false);
				loader.stale = true;
			}
			else
				return false;
		}
		return true;
	}

	/**
	 * Renders src into a new ARGB_8888 bitmap of destW by destH using the AA transform fields the
	 * caller set beforehand. If AA.zoomResultSum differs from the pixel count (for example 40000
	 * for 200 by 200), it returns null and writes nothing; otherwise it writes a JPEG at quality
	 * 80 to the stream.
	 */
	Bitmap drawScaled(Bitmap src, int srcW, int srcH, int destW, int destH, FileOutputStream stream) {
		Bitmap destBmp = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
		AA.Stop(3);
		if (src != null && destBmp != null)
			AA.applyZoom(destBmp, src, srcW, srcH, destW, destH, 1f, 3);
		if (AA.zoomResultSum != destW * destH) destBmp = null;
		else 
			destBmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return destBmp;
	}

	/**
	 * Rotates with a Matrix and, when resize is set, centre-crops and scales to destW by destH
	 * with extractThumbnail, then writes a JPEG at quality 80 and returns the resulting bitmap.
	 */
	Bitmap rotateAndCompress(Bitmap src, int srcW, int srcH, int destW, int destH, FileOutputStream stream, boolean resize) {
		Matrix matrix = new Matrix();
		// postRotate takes degrees; loadBitmap sets AA.rotation to rotation before the first call
		// and to 0 before later ones.
		matrix.postRotate(AA.rotation);
		src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
		if (resize) src = ThumbnailUtils.extractThumbnail(src, destW, destH);
		src.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return src;
	}

	/**
	 * Returns the bitmap for the current grid size, read from the cache files or freshly rendered,
	 * or null if the task was cancelled, paused or made stale.
	 */
	Bitmap loadBitmap(String cacheKey) throws IOException {
		float destW, destH, sliceW, sliceH;
		Bitmap viewBitmap = null; Bitmap loadBitmap = null; Bitmap loadBitmap2 = null; 
		Bitmap scaledBitmap = null;
		Context context2 = context.getApplicationContext();
		Resources res = context2.getResources(); 
		DisplayMetrics met = res.getDisplayMetrics();
		BitmapFactory.Options o;
		o = new BitmapFactory.Options();
		// Longer and shorter screen side; every rendering path below overwrites these before using
		// them.
		if (met.widthPixels > met.heightPixels)
		{
			destW = met.widthPixels;
			destH = met.heightPixels;
		}
		else
		{
			destW = met.heightPixels;
			destH = met.widthPixels;
		}

		// Size of the first and largest rendered image: cellSizeLarge in standard mode,
		// thumbMaxSize in high definition.
		if (!StartActivity.highDefinition)
		{
			sliceW = StartActivity.cellSizeLarge;
			sliceH = StartActivity.cellSizeLarge;	
		}
		else
		{
			sliceW = StartActivity.thumbMaxSize;
			sliceH = StartActivity.thumbMaxSize;	
		}
		File cacheRootPath = context.getCacheDir();
		String dir = cacheRootPath.getPath();
		// Up to four files per key: SDT holds the first scaled image, XLT the large square, LDT
		// the cell-size square and SMT the small square; standard mode reads only LDT.
		File ldt = new File(dir, cacheKey + "-LDT.img"); 
		File sdt = new File(dir, cacheKey + "-SDT.img");
		File xlt = new File(dir, cacheKey + "-XLT.img"); 
		File smt = new File(dir, cacheKey + "-SMT.img");	
		FileOutputStream ldtOut;
		FileOutputStream sdtOut;
		FileOutputStream xltOut;
		FileOutputStream smtOut;
		o.inDither = false;
		o.inScaled = false;
		o.inPreferQualityOverSpeed = false;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (isCancelled() || stale)
			return viewBitmap;
		// Only the file for the current gridSize is read: 0 into viewBitmap, 1 into loadBitmap and
		// 2 into loadBitmap2.
		if (StartActivity.highDefinition) {

			// XL thumbnail
			if (StartActivity.gridSize == 0 && xlt.exists()) {
				viewBitmap = BitmapFactory.decodeFile(xlt.getPath(), o);
			}
			// L thumbnail
			if (StartActivity.gridSize == 1 && ldt.exists()) {
				loadBitmap = BitmapFactory.decodeFile(ldt.getPath(), o);
			}
			// small thumbnail
			if (StartActivity.gridSize == 2 && smt.exists()) {
				loadBitmap2 = BitmapFactory.decodeFile(smt.getPath(), o);
			}
		}
		else {
			// only the L thumbnail is cached
			if (ldt.exists())
			{
				loadBitmap = BitmapFactory.decodeFile(ldt.getPath(), o);
				viewBitmap = null;
			}
			else {
				loadBitmap = null;
				viewBitmap = null;
			}
		}

		// When nothing was read, all four files are deleted and reopened empty, so a partial set
		// left from an earlier run is rebuilt as a whole.
		if (!noDiskCache && viewBitmap == null && loadBitmap == null && loadBitmap2 == null)
		{
			fadeIn = true;
			ldt.delete();
			xlt.delete();
			smt.delete();
			sdt.delete();
			ldtOut = new FileOutputStream(ldt);
			sdtOut = new FileOutputStream(sdt);
			xltOut = new FileOutputStream(xlt);
			smtOut = new FileOutputStream(smt);
			// A bounds-only decode picks inSampleSize from the shorter side; for example, 4000 by
			// 3000 with a slice of 512 gives 3000 / 512 = 5.86, ceiled to 6.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourcePath, o);
			if (o.outWidth < o.outHeight) o.inSampleSize = (int)Math.ceil(o.outWidth / sliceW);
			else o.inSampleSize = (int)Math.ceil(o.outHeight / sliceH);
			o.inJustDecodeBounds = false;
			Bitmap imgBitmap = BitmapFactory.decodeFile(sourcePath, o);
			if (imgBitmap == null) {
				ldt.delete();
				xlt.delete();
				smt.delete();
				sdt.delete();
			}
			if (imgBitmap != null) {

				// AA needs ARGB_8888 bitmaps
				if (StartActivity.highDefinition && imgBitmap.getConfig() != Bitmap.Config.ARGB_8888)
					imgBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

				float srcW = imgBitmap.getWidth();
				float srcH = imgBitmap.getHeight();
				int scaledW;
				int scaledH;
				// The longer side is matched to the slice and the other side is scaled in
				// proportion, rounded with +0.49. For example, 1000 by 750 at rotation 0 gives 512
				// by 384; at 90 or 270 the sides swap to 384 by 512, because the output is
				// rotated.
				if (rotation == 0 || rotation == 180) {
					if (srcW / srcH < sliceW / sliceH) {
						scaledW = (int)(sliceW/(srcH / srcW) + 0.49);
						scaledH = (int)sliceH;
					} else {
						scaledW = (int)sliceW;
						scaledH = (int)(sliceH/(srcW / srcH) + 0.49);
					}
				}
				else {
					if (srcW / srcH < sliceW / sliceH) {
						scaledW = (int)sliceW;
						scaledH = (int)(sliceH/(srcH / srcW) + 0.49);
					} else {
						scaledW = (int)(sliceW/(srcW / srcH) + 0.49);
						scaledH = (int)sliceH;
					}
				}
				// lockA keeps AA's shared static fields in place for the whole chain of renders
				// below.
				if (!isCancelled() && !paused && !stale) {
					synchronized (AA.lockA) {
						AA.transformHeight = scaledH;
						AA.transformWidth = scaledW;
						AA.cropX = 0;
						AA.cropY = 0;
						AA.rotation = rotation;
						AA.clipWidth = scaledW;
						AA.clipHeight = scaledH;
						AA.zoomMode = 0;
						ImageDetailActivity.linearColorSpace = true;
						// High definition renders through AA into SDT, with the rotation applied
						// from AA.rotation; standard mode rotates with a Matrix at full size into
						// SDT.
						scaledBitmap = StartActivity.highDefinition ? drawScaled(imgBitmap, (int)srcW, (int)srcH, scaledW, scaledH, sdtOut)
								: rotateAndCompress(imgBitmap, (int)srcW, (int)srcH, scaledW, scaledH, sdtOut, false); 
						if (imgBitmap != null && imgBitmap != scaledBitmap) imgBitmap.recycle();
						if (StartActivity.highDefinition) {
							if (!isCancelled() && !paused && !stale && scaledBitmap != null) {
								// Fill-crop geometry: the shorter side is set to cover the square
								// and cropX and cropY centre the crop. For example, a 1000 by 750
								// source at rotation 0 with a 300 cell gives slice 400 by 300,
								// cropX 50 and cropY 0, so the output is a centred 300 by 300
								// square.
								destW = StartActivity.cellSizeLarge;
								destH = StartActivity.cellSizeLarge;	
								if (rotation == 0 || rotation == 180) {
									if (srcW / srcH < destW / destH) {
										sliceH = (int)(destW/(srcW / srcH));
										sliceW = destW;
									} else {
										sliceH = destH;
										sliceW = (int)(destH/(srcH / srcW));
									}
								}
								else {
									if (srcW / srcH < destW / destH) {
										sliceH = destW;
										sliceW = (int)(destW/(srcW / srcH));
									} else {
										sliceH = (int)(destH/(srcH / srcW));
										sliceW = destH;
									}
								}
								AA.transformHeight = sliceH;
								AA.transformWidth = sliceW;
								AA.cropX = (int)((sliceW - destW) / 2);
								AA.cropY = (int)((sliceH - destH) / 2);
								AA.clipWidth = (int)destW;
								AA.clipHeight = (int)destH;
								// The scaled image is already rotated, so later steps use no
								// rotation.
								AA.rotation = 0;
								viewBitmap = drawScaled(scaledBitmap, scaledW, scaledH, (int)destW, (int)destH, xltOut);
							}
							// Each later step downsizes the previous result without cropping: XLT
							// to cellSize for LDT, then LDT to cellSizeSmall for SMT. A null
							// result ends the chain.
							if (!isCancelled() && !paused && !stale && viewBitmap != null) {
								destW = StartActivity.cellSize;
								destH = StartActivity.cellSize;	
								AA.transformHeight = destH;
								AA.transformWidth = destW;
								AA.cropX = 0;
								AA.cropY = 0;
								AA.clipWidth = (int)destW;
								AA.clipHeight = (int)destH;
								AA.rotation = 0;
								loadBitmap = drawScaled(viewBitmap, viewBitmap.getWidth(), viewBitmap.getHeight(), 
										(int)destW, (int)destH, ldtOut);
							}
							if (!isCancelled() && !paused && !stale && loadBitmap != null) {
								destW = StartActivity.cellSizeSmall;
								destH = StartActivity.cellSizeSmall;	
								AA.transformHeight = destH;
								AA.transformWidth = destW;
								AA.cropX = 0;
								AA.cropY = 0;
								AA.clipWidth = (int)destW;
								AA.clipHeight = (int)destH;
								AA.rotation = 0;
								loadBitmap2 = drawScaled(loadBitmap, loadBitmap.getWidth(), loadBitmap.getHeight(), 
										(int)destW, (int)destH, smtOut);
							}
						} else {
							// The same centre-crop geometry is stored in AA, but the work is done
							// by rotateAndCompress, with AA.rotation at 0 and extractThumbnail
							// cropping to cellSize.
							if (!isCancelled() && !paused && !stale && scaledBitmap != null) {
								destW = StartActivity.cellSize;
								destH = StartActivity.cellSize;	
								if (rotation == 0 || rotation == 180) {
									if (srcW / srcH < destW / destH) {
										sliceH = (int)(destW/(srcW / srcH));
										sliceW = destW;
									} else {
										sliceH = destH;
										sliceW = (int)(destH/(srcH / srcW));
									}
								}
								else {
									if (srcW / srcH < destW / destH) {
										sliceH = destW;
										sliceW = (int)(destW/(srcW / srcH));
									} else {
										sliceH = (int)(destH/(srcH / srcW));
										sliceW = destH;
									}
								}
								AA.transformHeight = sliceH;
								AA.transformWidth = sliceW;
								AA.cropX = (int)((sliceW - destW) / 2);
								AA.cropY = (int)((sliceH - destH) / 2);
								AA.clipWidth = (int)destW;
								AA.clipHeight = (int)destH;
								AA.rotation = 0;
								loadBitmap = rotateAndCompress(scaledBitmap, scaledW, scaledH, 
										(int)destW, (int)destH, ldtOut, true);
							}
						}
					}
				}
			}
			if (imgBitmap != null && imgBitmap != scaledBitmap) imgBitmap.recycle();
			ldtOut.close(); sdtOut.close(); xltOut.close(); smtOut.close();
		}
		// The SDT image is only an intermediate step and is not returned.
		if (scaledBitmap != null) scaledBitmap.recycle();
		if (StartActivity.highDefinition) 
		{
			// A result produced after a cancel, pause or stale mark is dropped, so null is
			// returned.
			if (isCancelled() || paused || stale) 
			{
				if (loadBitmap != null) {
					loadBitmap.recycle();
					loadBitmap = null;
				}
				if (viewBitmap != null) {
					viewBitmap.recycle();
					viewBitmap = null;
				}
				if (loadBitmap2 != null) {
					loadBitmap2.recycle();
					loadBitmap2 = null;
				}
			}
			// keep only the size selected by the thumbnail mode
			if (StartActivity.gridSize == 0 ) {
				if (loadBitmap2 != null) loadBitmap2.recycle();
				if (loadBitmap != null) loadBitmap.recycle();
				loadBitmap = viewBitmap;
				loadBitmap2 = null;
				viewBitmap = null;
			}
			else if (StartActivity.gridSize == 2)
			{
				if (viewBitmap != null) viewBitmap.recycle();
				if (loadBitmap != null) loadBitmap.recycle();
				loadBitmap = loadBitmap2;
				loadBitmap2 = null;
				viewBitmap = null;
			}
			else {
				if (viewBitmap != null) viewBitmap.recycle();
				if (loadBitmap2 != null) loadBitmap2.recycle();
				loadBitmap2 = null;
			}
		}
		// In standard mode the LDT image is the result.
		viewBitmap = loadBitmap;
		return viewBitmap;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		// AA.lockB is reached through the class, so loads from all loaders take turns; an
		// IOException is printed and null is returned.
		cacheKey = params[0].toString();  
		Bitmap bmp = null;
		try {
			if (!stale) 
			{
				synchronized (AA.lockB) {
					if (!isCancelled() && !stale) bmp = loadBitmap(params[0].toString()); 
				}
			}
		} catch (IOException e) {e.printStackTrace();}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		showBitmap(bmp);
	}

	protected void showBitmap(Bitmap bmp) {
		// On cancel AA.Stop(1) is called; while AA.processing is true, the method returns without
		// recycling the bitmap or clearing the fields.
		if (isCancelled()) {
			AA.Stop(1);
			if (AA.processing) return;   
			if (bmp != null) bmp.recycle();
			bmp = null;
		}
		if (imageViewRef != null && bmp != null) {
			final ImageView imageView = imageViewRef.get();
			final BitmapLoader loader = getTask(imageView);
			// Shows the result only if the view still points at this task and has not been
			// collected.
			if (this == loader && imageView != null) {
				if (mode == StartActivity.gridSize)
				{
					StartActivity.cacheBitmap(sourcePath, bmp);
				}
				imageView.setImageBitmap(bmp);
				if(fadeIn)
				{
					Animation fade = new AlphaAnimation(0, 1);
					fade.setDuration(250);
					imageView.startAnimation(fade);
				}
			}}
		// Drops the path and context once the result is shown or thrown away.
		cacheKey = null;
		sourcePath = null;
		context = null;
	}

	// call this to show the bitmap
	public void load(Integer cacheKey, ImageView imageView, Context context) {
		// sourcePath must be set before this call, because it is the memory-cache key and the file
		// to decode.
		if (cancelPrevious(cacheKey, imageView)) {
			Bitmap cache = StartActivity.getCachedBitmap(sourcePath);

			if (cache != null) {
				imageView.setImageBitmap(cache);
			} else {
				// The placeholder links the view to this task, so getTask and cancelPrevious can
				// find it later.
				imageView.setImageDrawable(new LoaderDrawable(this));
				this.context = context;   
				mode = StartActivity.gridSize;	    
				execute(cacheKey);
			}
		}
	}

	/**
	 * A transparent placeholder whose weak reference lets the view find its loader without keeping
	 * the task alive.
	 */
	static class LoaderDrawable extends ColorDrawable {
		private final WeakReference<BitmapLoader> loaderRef;

		public LoaderDrawable(BitmapLoader loader) {
			super(Color.TRANSPARENT);
			loaderRef = new WeakReference<BitmapLoader>(loader);
		}

		public BitmapLoader getLoader() {
			return loaderRef.get();
		}
	}
}
