/*
 * Decodes the image for the detail screen at a sample size chosen from the heap limit, then hands
 * sizes and zoom limits to the ZoomView. computeSampleSize reads the bounds and raises
 * inSampleSize until the memory estimate fits. decodeInBackground holds AA.lockB while it replaces
 * the shared AA bitmaps, and deliverResult then configures the view. Every step goes through
 * ImageDetailActivity.activeInstance and its shared decodeOptions, and the code checks again and
 * again that the activity exists, that mCancel is clear and that the path still matches.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Decodes the full image for a ZoomView. The bitmap is left in AA.fullBitmap and doInBackground
 * returns null. onPostExecute configures the view only if the decoded path is still the one the
 * activity shows.
 */
class ZoomBitmapTask extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Copied to ZoomBitmapTask2.lastKey on success. Decoding uses pendingPath, taken from the
     * execute argument.
     */
    String filePath;
    /**
     * A quarter turn makes deliverResult divide by reqHeight instead of reqWidth.
     */
    int rotation;
    /**
     * reqWidth and reqHeight are read as the content size. outWidth and outHeight receive the
     * dimensions from decodeOptions after decoding.
     */
    int reqWidth, reqHeight, outWidth, outHeight;
    /**
     * Set in the background when the activity is gone or mCancel was raised, so deliverResult
     * changes nothing.
     */
    private boolean cancelled = false;
    private String pendingPath;

    private final WeakReference<ZoomView> viewRef;
    final Context context;

    public ZoomBitmapTask(ZoomView imageView, Context context) {
        viewRef = new WeakReference<ZoomView>(imageView);
        this.context = context;
    }

    /**
     * Fits w x h inside ZoomView.maxBitmapWidth x maxBitmapHeight with the same aspect, then
     * shrinks both sides by the square root of the excess to stay within the pixel budget. For
     * example, with maxima of 2048, a 4000x3000 source and a budget of 1,000,000, the fit is
     * 2048x1536, the factor is sqrt(1000000/3145728) = 0.5638, and the result is 1155x866. When
     * both maxima are exactly 1024, it returns a square with side sqrt(budget), whatever w and h
     * are.
     */
    public static Point computeTargetSize(int w, int h) {
        Point loc = new Point();
        java.lang.Runtime rt = Runtime.getRuntime();
        // The budget, counted in pixels, is the heap limit divided by 40.
        int maxMemory = (int) rt.maxMemory() / 40;
        float maxWidth = ZoomView.maxBitmapWidth;
        float maxHeight = ZoomView.maxBitmapHeight;
        int max = 1024;
        float newRatio;
        int newSize;
        float floatScaledWidth;
        float floatScaledHeight;
        if (maxWidth == max && maxHeight == max) {
            int side = (int)Math.sqrt(maxMemory);
            loc.x = side;
            loc.y = side;
        } else {
            if (w < maxWidth) maxWidth = (float) w;
            if (h < maxHeight) maxHeight = (float) h;
            float ratio = (float) w / h;
            if (w > h) {
                floatScaledWidth = maxWidth;
                floatScaledHeight = maxWidth / ratio;
            } else {
                floatScaledHeight = maxHeight;
                floatScaledWidth = maxHeight * ratio;
            }
            int maxSize = (int) (floatScaledWidth * floatScaledHeight);
            if (maxSize > maxMemory) {
                newSize = maxMemory;
                newRatio = (float) Math.sqrt((float) newSize / maxSize);
                floatScaledWidth *= newRatio;
                floatScaledHeight *= newRatio;
            }
            loc.x = (int) (floatScaledWidth + 0.49);
            loc.y = (int) (floatScaledHeight + 0.49);
        }
        return loc;
    }

    /**
     * Estimates memory from the source bounds and raises inSampleSize until the estimate fits
     * within maxMemory, stepping 1, 2, 4, 6, 8 and so on. It leaves inJustDecodeBounds set, so the
     * caller must clear it before a real decode.
     */
    int computeSampleSize() {
        java.lang.Runtime rt = Runtime.getRuntime();
        int output = 1;
        float maxMemory = rt.maxMemory();
        int targetWidth = 0, targetHeight = 0;
        ImageDetailActivity.activeInstance.decodeOptions.inSampleSize = output;
        ImageDetailActivity.activeInstance.decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pendingPath, ImageDetailActivity.activeInstance.decodeOptions);
        // The first estimate is twice the 4-byte-per-pixel decode, plus a 2-byte buffer sized by
        // computeTargetSize and four screen-sized ARGB buffers.
        float memoryPerms = (ImageDetailActivity.activeInstance.decodeOptions.outHeight * ImageDetailActivity.activeInstance.decodeOptions.outWidth) * 4;
        Point temp2 = computeTargetSize(ImageDetailActivity.activeInstance.decodeOptions.outWidth, ImageDetailActivity.activeInstance.decodeOptions.outHeight);
        targetWidth = (int) ImageLoader.screenWidth;
        targetHeight = (int) ImageLoader.screenHeight;
        int tempBitmapSize = targetWidth * targetHeight * 4 * 4;
        int tempReusableSize = temp2.y * temp2.x * 2;
        memoryPerms = memoryPerms * 2.0F + (tempReusableSize + tempBitmapSize);
        // grow the sample size until the decoded image fits in the heap
        while (memoryPerms > maxMemory) {
            // Inside the loop, the estimate is only the sampled decode. For a 4000x3000 source on
            // a 64 MiB heap, the first estimate is too large, and a sample size of 2 gives
            // 12,000,000 bytes, which fits.
            if (output > 1) {
                output += 2;
            } else output += 1;
            memoryPerms = (ImageDetailActivity.activeInstance.decodeOptions.outWidth / output) * (ImageDetailActivity.activeInstance.decodeOptions.outHeight / output) * 4;
        }
        ImageDetailActivity.activeInstance.decodeOptions.inSampleSize = output;
        float threadMemUsage = memoryPerms / ImageDetailActivity.activeInstance.decodeOptions.inSampleSize;
        return ImageDetailActivity.activeInstance.decodeOptions.inSampleSize;
    }

    /**
     * Runs the decode while holding AA.lockB, the lock thumbnail tasks also take, so the shared AA
     * bitmaps are never replaced while one of them runs. activeInstance is checked before each
     * use, and a null instance skips the remaining steps.
     */
    protected Bitmap decodeInBackground(String... params) {
        int diff = 0;
        AA.Stop(1);
        AA.disable();
        synchronized (AA.lockB) {
            pendingPath = params[0];
            if (ImageDetailActivity.activeInstance != null) {
                ImageDetailActivity.activeInstance.decodeOptions.inPreferQualityOverSpeed = true;
                ImageDetailActivity.activeInstance.decodeOptions.inScaled = false;
            }
            if (ImageDetailActivity.activeInstance != null) {
                // mCancel is cleared here. If it is set again during the work, both the decode and
                // the delivery are skipped.
                ImageDetailActivity.activeInstance.decodeOptions.mCancel = false;
            }
            if (ImageDetailActivity.activeInstance != null) {
                diff = computeSampleSize();
            }
            if (ImageDetailActivity.activeInstance != null) {
                // computeSampleSize left inJustDecodeBounds set, so it is cleared here, which
                // makes the next decodeFile return pixels.
                ImageDetailActivity.activeInstance.decodeOptions.inJustDecodeBounds = false;
                ImageDetailActivity.activeInstance.decodeOptions.inSampleSize = diff;
            }
            // The decode is skipped when the activity's imagePath no longer matches the path this
            // task was started with.
            if (ImageDetailActivity.activeInstance != null && !ImageDetailActivity.activeInstance.decodeOptions.mCancel && pendingPath.equals(ImageDetailActivity.activeInstance.imagePath)) {
                synchronized (AA.lockB) {
                    AA.ResetNormalize();
                    // screenBitmap is recreated when the screen width has changed, sized to the
                    // real screen height.
                    if (AA.screenBitmap != null && AA.screenBitmap.getWidth() != ImageLoader.screenWidth) {
                        AA.screenBitmap.recycle();
                        AA.screenBitmap = null;
                    }
                    if (AA.screenBitmap == null) {
                        AA.screenBitmap = Bitmap.createBitmap((int) ImageLoader.screenWidth,ImageLoader.realScreenHeight,Bitmap.Config.ARGB_8888);
                    }
                    // The old full and reduced bitmaps are recycled before decoding, so their
                    // memory is available to the new bitmap.
                    if (AA.fullBitmap!=null) {
                        AA.fullBitmap.recycle();
                        AA.fullBitmap=null;
                    }
                    if (AA.reducedBitmap!=null) {
                        AA.reducedBitmap.recycle();
                        AA.reducedBitmap=null;
                    }
                    try {
                        AA.fullBitmap = BitmapFactory.decodeFile(pendingPath, ImageDetailActivity.activeInstance.decodeOptions);
                        if (AA.fullBitmap!=null && AA.fullBitmap.getConfig()!=Bitmap.Config.ARGB_8888) AA.fullBitmap = AA.fullBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } catch (java.lang.OutOfMemoryError e) {
                        // retry once with a coarser sample size
                        java.lang.System.gc();
                        // The retry adds 2 to the sample size, for example from 2 to 4. A second
                        // OutOfMemoryError leaves the task uncaught, and the retried bitmap is not
                        // converted to ARGB_8888.
                        ImageDetailActivity.activeInstance.decodeOptions.inSampleSize+=2;
                        AA.fullBitmap = BitmapFactory.decodeFile(pendingPath,ImageDetailActivity.activeInstance.decodeOptions);
                    }
                }
            }
            if(ImageDetailActivity.activeInstance != null) {
                // These hold the sampled size of the decoded bitmap, or the source bounds from
                // computeSampleSize when no decode ran.
                outWidth = ImageDetailActivity.activeInstance.decodeOptions.outWidth;
                outHeight = ImageDetailActivity.activeInstance.decodeOptions.outHeight;
            }
            if (ImageDetailActivity.activeInstance==null) { cancelled=true;
            } else {if (ImageDetailActivity.activeInstance.decodeOptions.mCancel==true) { cancelled=true; } }
            return null;
        }
    }

    /**
     * Runs on the UI thread, and only when every check still passes. doubleTapScale is the decoded
     * width over the content width, and maxScale is five times that. For example, outWidth 2000
     * with reqWidth 1000 at rotation 0 gives 2 and 10.
     */
    protected void deliverResult(Bitmap bitmap) {
        if (!cancelled && ImageDetailActivity.activeInstance != null && !ImageDetailActivity.activeInstance.decodeOptions.mCancel
                && pendingPath.equals(ImageDetailActivity.activeInstance.imagePath) && AA.fullBitmap != null) {
            final ZoomView imageView = viewRef.get();
            if (imageView != null) {
                imageView.fitToView = true;
                imageView.displayHeight = outHeight;
                imageView.displayWidth = outWidth;
                imageView.contentWidth = reqWidth;
                imageView.contentHeight = reqHeight;
                // After a quarter turn, the decoded width lies along the content height, so
                // reqHeight is the divisor.
                if (!(rotation == 0 || rotation == 180)) {
                    imageView.maxScale = (float) outWidth / reqHeight;
                    imageView.maxScale = 5 * imageView.maxScale;
                    imageView.doubleTapScale = (float) outWidth / reqHeight;
                } else {
                    imageView.maxScale = (float) outWidth / reqWidth;
                    imageView.maxScale = 5 * imageView.maxScale;
                    imageView.doubleTapScale = (float) outWidth / reqWidth;
                }
                // The key is recorded before startDecode, so that rendering begins with lastKey
                // already pointing at this image.
                ZoomBitmapTask2.lastKey = filePath;
                imageView.startDecode();
            }
            pendingPath = null;
            filePath = null;
        }
    }

    /**
     * AsyncTask hooks: the decode runs on a worker thread, and delivery happens on the UI thread.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        return decodeInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }
}
