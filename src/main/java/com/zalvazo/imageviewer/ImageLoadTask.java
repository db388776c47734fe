/*
 * Builds grid thumbnails off the UI thread and caches them as files in the app cache directory.
 * load cancels any task still bound to the ImageView for another key, shows a placeholder
 * AsyncDrawable that points back to this task, records the current generation and column count,
 * and starts the AsyncTask. In the background, loadCachedBitmap either reads a thumbnail file that
 * already exists or decodes the source once and writes a chain of sizes through the shared static
 * AA scaler, each size made from the one before. deliverResult then puts the bitmap in the view
 * and the memory cache, but only if the view still points at this task. The static cancelAll and
 * requestGeneration values let other code stop running tasks early.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The Integer parameter is the grid position, and both progress and result are Bitmaps. Like any
 * AsyncTask, an instance can be executed once, so each load needs a new task.
 */
class ImageLoadTask extends AsyncTask<Integer, Bitmap, Bitmap> {

    /**
     * Checked before a fresh decode and before each scaling stage but not at entry, so while it is
     * true, existing cache files are still read and no new ones are produced.
     */
    public static boolean cancelAll;
    /**
     * load copies this into requestId. Whenever the two differ, the background work skips its
     * remaining stages and returns null or recycles what it made.
     */
    public static int requestGeneration;

    /**
     * Source path used for decoding and as the memory-cache key. For a URI it is briefly the
     * cached copy during decoding and is then restored. deliverResult clears it.
     */
    public String filePath;
    /**
     * When set, load uses its path as filePath, and the content is copied to a cache file before
     * decoding.
     */
    Uri uri;
    /**
     * When set, orientation is read from EXIF, and the cache key becomes the file name plus D
     * instead of the grid position.
     */
    boolean useExif;
    /**
     * Degrees applied when the thumbnails are made. It is replaced by the EXIF value only when
     * useExif is set.
     */
    public int rotation;
    /**
     * Column count at load time. The result enters the memory cache only if the count is unchanged
     * at delivery.
     */
    private int mode;
    private int requestId;
    /**
     * True only when this run decoded the source instead of reading a cache file. It selects the
     * SDT result in column mode 0 and triggers the fade-in.
     */
    private boolean freshlyDecoded = false;
    /**
     * Prefix of the four cache file names. cancelPotentialWork also compares it with a new
     * position.
     */
    private String cacheKey;
    /**
     * cancel(false) does not interrupt the worker thread, so cancelPotentialWork also sets this
     * flag, and the decode code checks it between stages.
     */
    private boolean aCancelled;
    private Context aContext;

    /**
     * Weak, so a pending task does not keep the view from being collected. Both delivery methods
     * check for null.
     */
    private final WeakReference<ImageView> viewRef;

    public ImageLoadTask(ImageView imageView) {
        viewRef = new WeakReference<ImageView>(imageView);
    }

    /**
     * Returns the task that the view's AsyncDrawable points to. Returns null for a null view, for
     * any other drawable, or when the task has already been collected.
     */
    private static ImageLoadTask taskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Returns false when the view already has a task for the same key, so load does nothing.
     * Otherwise it cancels any other task on the view and returns true. A task whose cacheKey is
     * null is always cancelled; cacheKey is set only when the background work starts and is
     * cleared on delivery.
     */
    public static boolean cancelPotentialWork(Integer positionKey, ImageView imageView) {
        final ImageLoadTask bitmapWorkerTask = taskFromView(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapPosition = bitmapWorkerTask.cacheKey;
            if ((bitmapPosition == null) || (!bitmapPosition.equals(String.valueOf(positionKey)))) {
                bitmapWorkerTask.cancel(false);
                bitmapWorkerTask.aCancelled = true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a newWidth-wide, newHeight-high ARGB_8888 copy of b to fo as JPEG quality 80.
     * For a 240x180 target the pixel count must come to 43200, or null is returned.
     */
    Bitmap scaleAndSave(Bitmap b, int croppedWidth, int croppedHeight, int newWidth, int newHeight, FileOutputStream fo) {
        Bitmap b2;
        // b2 receives the output of AA.applyZoom, which uses the transform, crop, clip and
        // rotation values that the caller set on AA while holding AA.lockA.
        b2 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        AA.Stop(3);
        if (b != null && b2 != null) {
            AA.applyZoom(b2, b, croppedWidth, croppedHeight, newWidth, newHeight, 1.0f, 3);
        }
        // AA reports how many pixels it wrote
        if (AA.zoomResultSum != newWidth * newHeight) {
            // Nothing is written on a short count, so the stream's file stays at zero length,
            // which the readers' length checks treat as absent.
            b2 = null;
        } else {
            b2.compress(Bitmap.CompressFormat.JPEG, 80, fo);
        }
        return b2;
    }

    /**
     * Rotates b by AA.rotation degrees. With squareImage it is then centre-cropped to
     * newWidth x newHeight. Without it, the bitmap keeps its own size. The result is written
     * to fo as JPEG quality 80.
     */
    Bitmap rotateAndSave(Bitmap b, int croppedWidth, int croppedHeight, int newWidth, int newHeight, FileOutputStream fo, boolean squareImage) {
        Matrix matrix2 = new Matrix();
        int bitmapWidth;
        int bitmapHeight;
        bitmapWidth = b.getWidth();
        bitmapHeight = b.getHeight();
        // The angle comes from the shared AA.rotation, so callers set it first. The non-HD second
        // stage sets it to 0 so the bitmap is only cropped.
        matrix2.postRotate(AA.rotation);
        Bitmap rotatedBitmap2 = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix2, false);
        if (squareImage==true) {
            // extractThumbnail scales the bitmap to cover newWidth x newHeight and keeps the
            // centre.
            rotatedBitmap2=ThumbnailUtils.extractThumbnail(rotatedBitmap2,newWidth,newHeight);
        }
        rotatedBitmap2.compress(Bitmap.CompressFormat.JPEG, 80, fo);
        return rotatedBitmap2;
    }

    /**
     * Returns the thumbnail size for the current column mode. It reads the file from the cache
     * directory when one is there; otherwise it decodes the source and regenerates the sizes.
     * Returns null if the request is already stale or cancelled. decodeInBackground calls it while
     * holding AA.lockB.
     */
    Bitmap loadCachedBitmap(String key) throws IOException {
        Context appContext = aContext.getApplicationContext();
        Resources r = appContext.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float density = metrics.density;
        BitmapFactory.Options bitmapDecodeOptions = new BitmapFactory.Options();
        FileOutputStream ldtStream;
        FileOutputStream sdtStream;
        FileOutputStream xltStream;
        FileOutputStream smtStream;
        float longestSide = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        String originalFilePath = null;
        // Kept so filePath can be restored after a URI source has been copied to a cache file for
        // decoding.
        if (uri != null) originalFilePath = filePath;
        // Size of the first thumbnail: thumbMaxSize in HD mode, cellSizeLarge otherwise.
        float sourceCellSize = MainActivity.useThumbnailHd == false ? MainActivity.cellSizeLarge : MainActivity.thumbMaxSize;
        Bitmap bigBitmap = null, smallBitmap = null, decodedBitmap = null;
        String cacheDir = aContext.getCacheDir().getPath();
        // one cache file per thumbnail size
        File ldtFile = new File(cacheDir, key + "-LDT.img");
        File sdtFile = new File(cacheDir, key + "-SDT.img");
        File xltFile = new File(cacheDir, key + "-XLT.img");
        File smtFile = new File(cacheDir, key + "-SMT.img");
        Bitmap sdtBitmap = null;
        // inScaled false stops BitmapFactory from scaling by screen density, so cache files and
        // sources decode at their stored pixel size.
        bitmapDecodeOptions.inDither = false;
        bitmapDecodeOptions.inScaled = false;
        bitmapDecodeOptions.inPreferQualityOverSpeed = false;
        // A stale or cancelled request skips all file access and returns null.
        if (!isCancelled() && (requestGeneration == requestId) && !aCancelled) {
            Bitmap smallDiskBitmap = null;
            // In HD mode, the file read depends on columnCount and, in mode 0, on whether the grid
            // is idle. Modes 0 and 1 fill bigBitmap, mode 2 fills smallBitmap, and higher modes
            // fill smallDiskBitmap. Without HD, an idle grid in mode 0 reads SDT and every other
            // case reads LDT, always into smallBitmap.
            if (MainActivity.useThumbnailHd == true) {
                if (MainActivity.columnCount == 0) {
                    if (ZoomGrid.scrollIdle == true) {
                        if (sdtFile.exists() == true && xltFile.length() > 0) {
                            bigBitmap = BitmapFactory.decodeFile(sdtFile.getPath(), bitmapDecodeOptions);
                        }
                    } else {
                        if (xltFile.exists() == true && xltFile.length() > 0) {
                            bigBitmap = BitmapFactory.decodeFile(xltFile.getPath(), bitmapDecodeOptions);
                        }
                    }
                }
                if (MainActivity.columnCount == 1) {
                    if (ldtFile.exists() == true && ldtFile.length() > 0) {
                        bigBitmap = BitmapFactory.decodeFile(xltFile.getPath(), bitmapDecodeOptions);
                    }
                }
                if (MainActivity.columnCount == 2) {
                    if (xltFile.exists() == true && xltFile.length() > 0) {
                        smallBitmap = BitmapFactory.decodeFile(ldtFile.getPath(), bitmapDecodeOptions);
                    }
                }
                if (MainActivity.columnCount > 2) {
                    if (xltFile.exists() == true && xltFile.length() > 0) {
                        smallDiskBitmap = BitmapFactory.decodeFile(smtFile.getPath(), bitmapDecodeOptions);
                    }
                }
            } else if (ZoomGrid.scrollIdle == true && MainActivity.columnCount == 0) {
                if (sdtFile.exists() == true && ldtFile.length() > 0) {
                    smallBitmap = BitmapFactory.decodeFile(sdtFile.getPath(), bitmapDecodeOptions);
                }
            } else if (ldtFile.exists() == true && ldtFile.length() > 0) {
                smallBitmap = BitmapFactory.decodeFile(ldtFile.getPath(), bitmapDecodeOptions);
            }
            // If the expected file yielded nothing, all files are regenerated, but only while
            // cancelAll is clear.
            if (!cancelAll && smallBitmap == null && bigBitmap == null && smallDiskBitmap == null) {
                freshlyDecoded = true;
                ldtFile.delete();
                xltFile.delete();
                smtFile.delete();
                sdtFile.delete();
                // Opening each stream creates an empty file. A stage skipped below leaves its file
                // at zero length, and the length checks treat it as missing the next time.
                ldtStream = new FileOutputStream(ldtFile);
                sdtStream = new FileOutputStream(sdtFile);
                xltStream = new FileOutputStream(xltFile);
                smtStream = new FileOutputStream(smtFile);
                int scale = 1;
                bitmapDecodeOptions.inJustDecodeBounds = true;
                // A URI source is copied to attach.tmp in the cache so that BitmapFactory and
                // ExifInterface can open it by path.
                if (uri != null) filePath = new ImageFileUtils().copyUriToCache(aContext.getApplicationContext(), uri, "attach.tmp");
                BitmapFactory.decodeFile(filePath, bitmapDecodeOptions);
                // The sample size fits the shorter side to sourceCellSize, rounded up. For
                // example, a 4000x3000 source with a cell of 512 gives ceil(3000/512) = 6.
                if (bitmapDecodeOptions.outWidth < bitmapDecodeOptions.outHeight) {
                    scale = (int)Math.ceil(bitmapDecodeOptions.outWidth / sourceCellSize);
                    bitmapDecodeOptions.inSampleSize = scale;
                } else {
                    scale = (int)Math.ceil(bitmapDecodeOptions.outHeight / sourceCellSize);
                    bitmapDecodeOptions.inSampleSize = scale;
                }
                bitmapDecodeOptions.inJustDecodeBounds = false;
                decodedBitmap = BitmapFactory.decodeFile(filePath, bitmapDecodeOptions);
                // On a failed decode the new, still empty files are deleted, and the method falls
                // through with every bitmap null.
                if (decodedBitmap==null) { ldtFile.delete(); xltFile.delete(); smtFile.delete(); sdtFile.delete(); }
                if (decodedBitmap != null) {
                    // In HD mode, a decode in any other config is copied to ARGB_8888 before AA
                    // scales it.
                    if (MainActivity.useThumbnailHd == true && decodedBitmap.getConfig()!=Bitmap.Config.ARGB_8888) decodedBitmap=decodedBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    float bitmapWidth = decodedBitmap.getWidth();
                    float bitmapHeight = decodedBitmap.getHeight();
                    // Maps the EXIF orientation of the four plain rotations to degrees, and a
                    // mirrored one to the rotation of its code. It reads
                    // filePath, which for a URI is still the cache copy at this point.
                    if (useExif) {
                        ExifInterface exif = null;
                        try {
                            exif = new ExifInterface(filePath);
                            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            if (rotation == ExifInterface.ORIENTATION_NORMAL || rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                                rotation = 0;
                            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_TRANSVERSE) {
                                rotation = 90;
                            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180 || rotation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                                rotation = 180;
                            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270 || rotation == ExifInterface.ORIENTATION_TRANSPOSE) {
                                rotation = 270;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // filePath goes back to the path that load set from the URI, because
                    // deliverResult uses it as the memory-cache key.
                    if (uri != null) filePath = originalFilePath;
                    int targetWidth;
                    int targetHeight;
                    // sourceCellSize / sourceCellSize is 1, so each test is just width < height.
                    // The longer side is fitted to sourceCellSize: targetWidth is the output width
                    // and targetHeight the output height. A quarter turn swaps them. For 1000x750
                    // at rotation 0 and a cell of 512, this gives 512 x 384 (384.49 truncated).
                    if (rotation != 0 && rotation != 180) {
                        if (bitmapWidth / bitmapHeight < sourceCellSize / sourceCellSize) {
                            targetHeight = (int) (sourceCellSize / (bitmapHeight / bitmapWidth) + 0.49);
                            targetWidth = (int) sourceCellSize;
                        } else {
                            targetWidth = (int) (sourceCellSize / (bitmapWidth / bitmapHeight) + 0.49);
                            targetHeight = (int) sourceCellSize;
                        }
                    } else {
                        if (bitmapWidth / bitmapHeight < sourceCellSize / sourceCellSize) {
                            targetWidth = (int) (sourceCellSize / (bitmapHeight / bitmapWidth) + 0.49);
                            targetHeight = (int) sourceCellSize;
                        } else {
                            targetHeight = (int) (sourceCellSize / (bitmapWidth / bitmapHeight) + 0.49);
                            targetWidth = (int) sourceCellSize;
                        }
                    }
                    // The AA settings are static and shared, so the whole chain of stages holds
                    // AA.lockA. Without it, another task could change them between set-up and use.
                    if (!isCancelled() && (requestGeneration == requestId) && !aCancelled && !cancelAll) {
                        synchronized (AA.lockA) {
                            // First stage: the full decoded bitmap maps to targetWidth x
                            // targetHeight with the EXIF rotation and no crop.
                            AA.transformHeight = targetHeight;
                            AA.transformWidth = targetWidth;
                            AA.cropX = 0;
                            AA.cropY = 0;
                            AA.rotation = rotation;
                            AA.clipWidth = targetWidth;
                            AA.clipHeight = targetHeight;
                            AA.zoomMode = 0;
                            ImageDetailActivity.linearColorSpace=true;
                            // Without HD, a Matrix rotates the decode and SDT keeps the decoded
                            // size. With HD, scaleAndSave renders SDT through AA at the target
                            // size.
                            if (MainActivity.useThumbnailHd == false) {
                                sdtBitmap = rotateAndSave(decodedBitmap, (int) bitmapWidth, (int) bitmapHeight, targetWidth, targetHeight, sdtStream, false);
                            } else {
                                sdtBitmap = scaleAndSave(decodedBitmap, (int) bitmapWidth, (int) bitmapHeight, targetWidth, targetHeight, sdtStream);
                            }
                            // Bitmap.createBitmap may hand back its immutable source when nothing
                            // changes, so decodedBitmap is recycled only if it is a different
                            // object.
                            if (decodedBitmap != null && decodedBitmap!=sdtBitmap) {
                                decodedBitmap.recycle();
                            }

                            // HD chain: SDT feeds XLT as a cellSizeLarge square, XLT feeds LDT as
                            // a cellSize square, and LDT feeds SMT as a cellSizeSmall square. Each
                            // stage runs only if the one before returned a bitmap and the request
                            // is still live.
                            if (MainActivity.useThumbnailHd == true) {
                                if (!isCancelled() && (requestGeneration == requestId) && !aCancelled && !cancelAll && sdtBitmap != null) {
                                    float largeSize = MainActivity.cellSizeLarge;
                                    float coverWidth, coverHeight;
                                    // These sizes cover the square rather than fit inside it. For
                                    // 750x1000 at rotation 0 and largeSize 300: coverHeight 400,
                                    // coverWidth 300, cropX 0, cropY 50.
                                    if (rotation != 0 && rotation != 180) {
                                        if (bitmapWidth / bitmapHeight < largeSize / largeSize) {
                                            coverWidth = (int) (largeSize / (bitmapWidth / bitmapHeight));
                                            coverHeight = largeSize;
                                        } else {
                                            coverHeight = (int) (largeSize / (bitmapHeight / bitmapWidth));
                                            coverWidth = largeSize;
                                        }
                                    } else {
                                        if (bitmapWidth / bitmapHeight < largeSize / largeSize) {
                                            coverHeight = (int) (largeSize / (bitmapWidth / bitmapHeight));
                                            coverWidth = largeSize;
                                        } else {
                                            coverWidth = (int) (largeSize / (bitmapHeight / bitmapWidth));
                                            coverHeight = largeSize;
                                        }
                                    }
                                    AA.transformHeight = coverHeight;
                                    AA.transformWidth = coverWidth;
                                    AA.cropX = (int) ((coverWidth - largeSize) / 2.0F);
                                    AA.cropY = (int) ((coverHeight - largeSize) / 2.0F);
                                    AA.clipWidth = (int) largeSize;
                                    AA.clipHeight = (int) largeSize;
                                    AA.rotation = 0;
                                    // sdtBitmap came from scaleAndSave at targetWidth x
                                    // targetHeight, so those are its real dimensions.
                                    bigBitmap = scaleAndSave(sdtBitmap, targetWidth, targetHeight, (int) largeSize, (int) largeSize, xltStream);
                                }
                                if (!isCancelled() && (requestGeneration == requestId) && !aCancelled && !cancelAll && bigBitmap != null) {
                                    // XLT is already a cropped square, so this stage only scales
                                    // it to cellSize, with no crop or rotation.
                                    float cellSize = MainActivity.cellSize;
                                    AA.transformHeight = cellSize;
                                    AA.transformWidth = cellSize;
                                    AA.cropX = 0;
                                    AA.cropY = 0;
                                    AA.clipWidth = (int) cellSize;
                                    AA.clipHeight = (int) cellSize;
                                    AA.rotation = 0;
                                    smallBitmap = scaleAndSave(bigBitmap, bigBitmap.getWidth(), bigBitmap.getHeight(), (int) cellSize, (int) cellSize, ldtStream);
                                }
                                if (!isCancelled() && (requestGeneration == requestId) && !aCancelled && !cancelAll && smallBitmap != null) {
                                    // The same plain square scaling, from LDT down to
                                    // cellSizeSmall.
                                    float cellSize = MainActivity.cellSizeSmall;
                                    AA.transformHeight = cellSize;
                                    AA.transformWidth = cellSize;
                                    AA.cropX = 0;
                                    AA.cropY = 0;
                                    AA.clipWidth = (int) cellSize;
                                    AA.clipHeight = (int) cellSize;
                                    AA.rotation = 0;
                                    smallDiskBitmap = scaleAndSave(smallBitmap, smallBitmap.getWidth(), smallBitmap.getHeight(), (int) cellSize, (int) cellSize, smtStream);
                                }
                            } else {
                                // Without HD, LDT is a cellSize square centre-cropped by
                                // extractThumbnail. AA.rotation 0 keeps rotateAndSave from
                                // rotating sdtBitmap, which is already rotated, a second
                                // time.
                                if (!isCancelled() && (requestGeneration == requestId) && !aCancelled && !cancelAll && sdtBitmap != null) {
                                    float cellSize = MainActivity.cellSize;
                                    float coverWidth, coverHeight;
                                    if (rotation != 0 && rotation != 180) {
                                        if (bitmapWidth / bitmapHeight < cellSize / cellSize) {
                                            coverWidth = (int) (cellSize / (bitmapWidth / bitmapHeight));
                                            coverHeight = cellSize;
                                        } else {
                                            coverHeight = (int) (cellSize / (bitmapHeight / bitmapWidth));
                                            coverWidth = cellSize;
                                        }
                                    } else {
                                        if (bitmapWidth / bitmapHeight < cellSize / cellSize) {
                                            coverHeight = (int) (cellSize / (bitmapWidth / bitmapHeight));
                                            coverWidth = cellSize;
                                        } else {
                                            coverWidth = (int) (cellSize / (bitmapHeight / bitmapWidth));
                                            coverHeight = cellSize;
                                        }
                                    }
                                    AA.transformHeight = coverHeight;
                                    AA.transformWidth = coverWidth;
                                    AA.cropX = (int) ((coverWidth - cellSize) / 2.0F);
                                    AA.cropY = (int) ((coverHeight - cellSize) / 2.0F);
                                    AA.clipWidth = (int) cellSize;
                                    AA.clipHeight = (int) cellSize;
                                    AA.rotation = 0;
                                    smallBitmap = rotateAndSave(sdtBitmap, targetWidth, targetHeight, (int) cellSize, (int) cellSize, ldtStream, true);
                                }
                            }
                        }
                    }
                }
                // This handles the case where the locked block never ran, for example when the
                // request went stale after the decode.
                if (decodedBitmap != null && decodedBitmap!=sdtBitmap) {
                    decodedBitmap.recycle();
                }
                ldtStream.close();
                sdtStream.close();
                xltStream.close();
                smtStream.close();
            }
            if (!ZoomGrid.scrollIdle && !freshlyDecoded && sdtBitmap != null) {
                sdtBitmap.recycle();
                sdtBitmap = null;
            }
            // In HD mode, a request that went stale frees every bitmap first. Each column mode
            // then returns its own size and recycles the others: modes 0 and 1 return bigBitmap
            // (or sdtBitmap in mode 0 right after a decode on an idle grid), mode 2 falls through
            // to smallBitmap, and higher modes return smallDiskBitmap.
            if (MainActivity.useThumbnailHd == true) {
                if (isCancelled() || (requestGeneration != requestId) || aCancelled) {
                    if (smallBitmap != null) {
                        smallBitmap.recycle();
                        smallBitmap = null;
                    }
                    if (bigBitmap != null) {
                        bigBitmap.recycle();
                        bigBitmap = null;
                    }
                    if (smallDiskBitmap != null) {
                        smallDiskBitmap.recycle();
                        smallDiskBitmap = null;
                    }
                }
                if (MainActivity.columnCount == 0) {
                    if (smallDiskBitmap != null) smallDiskBitmap.recycle();
                    if (smallBitmap != null) smallBitmap.recycle();
                    if (ZoomGrid.scrollIdle == true && freshlyDecoded == true)
                        return sdtBitmap;
                    else return bigBitmap;
                }
                else if (MainActivity.columnCount == 1) {
                    if (smallDiskBitmap != null) smallDiskBitmap.recycle();
                    if (smallBitmap != null) smallBitmap.recycle();
                    return bigBitmap;
                }
                else if (MainActivity.columnCount > 2) {
                    if (bigBitmap != null) bigBitmap.recycle();
                    if (smallBitmap != null) smallBitmap.recycle();
                    return smallDiskBitmap;
                }
                if (bigBitmap != null) bigBitmap.recycle();
                if (smallDiskBitmap != null) smallDiskBitmap.recycle();
            }
            // Without HD, an idle grid in mode 0 gets the larger SDT right after a decode. Every
            // other case returns smallBitmap, which holds whichever file was read or made above.
            if (MainActivity.columnCount == 0) {
                if (ZoomGrid.scrollIdle == true && freshlyDecoded == true) return sdtBitmap;
            }
            return smallBitmap;
        } else {
            return null;
        }
    }

    /**
     * Sets the cache key, then runs loadCachedBitmap while holding AA.lockB, the lock
     * ZoomBitmapTask also holds for its full decode, so the two never run at once. Any IOException
     * is printed, and the result is null.
     */
    protected Bitmap decodeInBackground(Integer... params) {
        Bitmap smallDiskBitmap = null;
        cacheKey = params[0].toString();
        if (useExif) {
            // For example, a path ending in /a.jpg gives the key a.jpgD, so EXIF-oriented
            // thumbnails are cached by file name instead of grid position.
            String tempFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            cacheKey = tempFileName + "D";
        }
        try {
            // requestId stays 0 when execute runs without load, and also when load ran while
            // requestGeneration was 0. In both cases nothing is decoded.
            if (requestId == 0) return null;
            if (requestGeneration != requestId) return null;
            if (aCancelled) return null;
            // The checks are repeated inside the lock because waiting for it may take long enough
            // for the request to go stale.
            synchronized (AA.lockB) {
                if (!isCancelled() && (requestGeneration == requestId) && !aCancelled) {
                    smallDiskBitmap = loadCachedBitmap(cacheKey);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return smallDiskBitmap;
    }

    /**
     * Runs on the UI thread. A null bitmap changes nothing in the view, but the references to the
     * context and path are still released below.
     */
    protected void deliverResult(Bitmap bitmap) {
        if (isCancelled()) {
            AA.Stop(3);
            if (AA.processing == true) {
                return;
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        if (viewRef != null && bitmap != null) {
            final ImageView imageView = viewRef.get();
            ImageLoadTask bitmapWorkerTask = taskFromView(imageView);
            // The view may have been rebound to another task while this one ran, so only the task
            // its drawable still points to may set the image.
            if (this == bitmapWorkerTask && imageView != null) {
                // Each column mode produces a different size under the same path key, so the
                // memory cache is updated only when the mode at load still matches.
                if (mode == MainActivity.columnCount) {
                    Bitmap oldiBitmap = StartActivity.getCachedBitmap(filePath);
                    if (oldiBitmap!=null) { StartActivity.removeCachedBitmap(filePath); }
                    StartActivity.cacheBitmap(filePath, bitmap);
                }
                imageView.setImageBitmap(bitmap);
                // The fade-in runs only for freshly decoded thumbnails and not for cache-file
                // hits. It is skipped in fastMode.
                if (MainActivity.fastMode == false && freshlyDecoded == true) {
                    Animation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(250);
                    imageView.startAnimation(fadeIn);
                }
            }
        }
        // Clearing these releases the Context, and cancelPotentialWork then treats this task as
        // holding no key.
        cacheKey = null;
        filePath = null;
        aContext = null;
    }

    /**
     * Must be called on the UI thread, as execute requires. If the view is already loading the
     * same key, nothing happens. In mode 0 while the grid scrolls, a memory-cache hit is shown
     * directly and no task starts. Otherwise the hit, or null, becomes the placeholder image
     * inside an AsyncDrawable that links the view to this task.
     */
    public void load(Integer positionKey, ImageView imageView, Context context) {
        if (cancelPotentialWork(positionKey, imageView)) {
            if (filePath == null) {
                if (uri != null) filePath = uri.getPath();
            }
            // The memory cache is keyed by filePath, which for a URI source is the URI's path.
            Bitmap oiBitmap = StartActivity.getCachedBitmap(filePath);
            if (oiBitmap!=null && ZoomGrid.scrollIdle == false && MainActivity.columnCount == 0) {
               imageView.setImageBitmap(oiBitmap);
                return;
            }
            AsyncDrawable asyncDrawable =
                    new AsyncDrawable(context.getResources(), oiBitmap, this);
            if (asyncDrawable!=null) imageView.setImageDrawable(asyncDrawable);
            // These are captured before execute, so the worker thread sees the values for this
            // request.
            aContext = context;
            mode = MainActivity.columnCount;
            requestId = requestGeneration;
            this.execute(positionKey);
        }
    }

    /**
     * Placeholder drawable that also records which task owns the view. The weak reference lets a
     * finished task be collected while the drawable is still shown.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImageLoadTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<ImageLoadTask>(bitmapWorkerTask);
        }

        public ImageLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Shows only the first bitmap of a progress update, with the same ownership check as
     * deliverResult.
     */
    protected void showProgress(Bitmap... bitmap) {
        if (viewRef != null && bitmap!=null) {
            final ImageView imageView = viewRef.get();
            ImageLoadTask bitmapWorkerTask = taskFromView(imageView);
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap[0]);
            }
        }
    }

    /**
     * AsyncTask hooks: background work runs on a worker thread, and progress and results are
     * handled on the UI thread.
     */
    @Override
    protected Bitmap doInBackground(Integer... params) {
        return decodeInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Bitmap... discardBitmap) {
        showProgress(discardBitmap);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }
}
