/*
 * Builds the image shown in a ZoomView and, outside single-image mode, a set of cached JPEG
 * thumbnails, all on an AsyncTask background thread. decodeAndCache reuses the cached -SDT file
 * when it can; otherwise it decodes the source with subsampling, turns it by its EXIF orientation,
 * and writes the S, XL, L and M files in that order, each built from the one before it. The S
 * bitmap is then scaled to fit the screen, and its fitted size is left in targetWidth and
 * targetHeight. onPostExecute then hands the bitmap to showBitmap, which reads those two fields on
 * the UI thread.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadImageTask extends AsyncTask<String, Void, Bitmap>
{
	/**
	 * Path decoded when sourceUri is null; decodeAndCache replaces it with the cached copy's path
	 * when a content uri is set.
	 */
	public String sourcePath;
	/**
	 * Base name of the four cache files; set from the first execute parameter and cleared again by
	 * showBitmap.
	 */
	public String cacheKey;
	/**
	 * Shared by the bounds pass and the full decode, so inJustDecodeBounds and inSampleSize from
	 * one pass stay set until decodeAndCache changes them again.
	 */
	public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	Context context;
	
	/**
	 * Written on the background thread by decodeAndCache and read on the UI thread by showBitmap,
	 * as the fitted display size of the returned bitmap.
	 */
	float targetWidth;
	float targetHeight;
	/**
	 * Size of the cached S bitmap, used only for the screen-fit ratio.
	 */
	float bitmapWidth;
	float bitmapHeight;
	Uri sourceUri; //content uri, copied to the cache before decoding
	
    /**
     * A weak reference, so a pending task does not keep a closed view alive; showBitmap does
     * nothing once the view is gone.
     */
    private final WeakReference<ZoomView> viewRef;
    
    public LoadImageTask(ZoomView view, Context context) 
    {
        viewRef = new WeakReference<ZoomView>(view);
    }

    /**
     * Creates a newWidth x newHeight ARGB_8888 bitmap, passes it with the source and the transform
     * values to AA.applyZoomChunked, and keeps it only if AA.zoomResultSumB then equals the output
     * pixel count. For 300 x 300 that count is 90000. When the counts differ it returns null and
     * writes nothing, so the next cache step in decodeAndCache is skipped.
     */
    Bitmap transformAndSave( Bitmap sourceBmp, int sourceWidth, int sourceHeight, int newWidth, int newHeight, FileOutputStream stream, int rotation, int offsetX, int offsetY,
    		                 float transformWidth, float transformHeight, int clipWidth, int clipHeight )
    {
		Bitmap bmp = Bitmap.createBitmap( newWidth, newHeight, Bitmap.Config.ARGB_8888);
		AA.Stop( 2 );
		if ( sourceBmp != null && bmp != null )
		{
			AA.applyZoomChunked( bmp, sourceBmp, sourceWidth, sourceHeight, newWidth, newHeight, 1.0f, 2, transformWidth, transformHeight, offsetX, offsetY, rotation, clipWidth, clipHeight );
		}
		// A null source skips the AA call, and then this test alone decides whether the new bitmap
		// is kept.
		if ( AA.zoomResultSumB != (newWidth * newHeight) )
		{
			bmp = null;
		}
		else
		{
			if ( !ImageDetailActivity.activeInstance.singleImage )		// no need to save single loaded images
			{
				bmp.compress( Bitmap.CompressFormat.JPEG, 80, stream ); //compress and save
			}
		}
		return bmp;
    }

    /**
     * Rotates the whole source with a Matrix, without filtering. In cropMode it then takes a
     * cropWidth x cropHeight center crop with ThumbnailUtils. It always writes the result as JPEG
     * at quality 80, even in single-image mode.
     */
    Bitmap rotateAndSave(Bitmap sourceBmp, int newWidth, int newHeight, int cropWidth, int cropHeight, FileOutputStream stream, int rotation, boolean cropMode)
    {
		Bitmap bmp;
		Matrix matrix = new Matrix();
		matrix.postRotate( rotation);
		bmp = Bitmap.createBitmap( sourceBmp, 0, 0, sourceBmp.getWidth(), sourceBmp.getHeight(), matrix, false);
		if ( cropMode )
		{
			bmp = ThumbnailUtils.extractThumbnail( bmp, cropWidth, cropHeight );
		}
		bmp.compress( Bitmap.CompressFormat.JPEG, 80, stream ); //compress and save
		return bmp;
    }

    /**
     * Returns the screen-fitted S bitmap, or null when cancelled early or when nothing could be
     * decoded. Only the S bitmap survives: the XL, L and M bitmaps are recycled before returning,
     * and exist only as files.
     */
    Bitmap decodeAndCache( String sourcePath, String cacheKey ) throws IOException 
    {
		Bitmap outBmpS, outBmpXL, outBmpL, outBmpM;
		File fileL, fileS, fileXL, fileM;
		FileOutputStream fileOutL, fileOutS, fileOutXL, fileOutM;
		Bitmap bmp;
		float width;
		float height;

   		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    	float targetSize;
    	if( metrics.widthPixels > metrics.heightPixels )
    	{
	    	targetSize = metrics.widthPixels;
    	}
    	else
    	{
    		targetSize = metrics.heightPixels;
    	}

    	if ( sourceUri != null )
    	{
    	}

    	//decode size depends on the thumbnail mode
    	if ( ImageDetailActivity.activeInstance.hdThumbnails )
    	{
    		// The long side of the S image becomes sdSize in HD mode and cellSizeL otherwise.
    		targetSize = ImageDetailActivity.activeInstance.sdSize;
    	}
    	else
    	{
    		targetSize = ImageDetailActivity.activeInstance.cellSizeL;
    	}

		int rotation = 0;
		outBmpS = null;
		outBmpXL = null;
		outBmpL = null;
		outBmpM = null;
     	String cacheDir = context.getApplicationContext().getCacheDir().getPath();
    	// Four files in the app cache dir share cacheKey and differ by suffix: -SDT holds S, -XLT
    	// holds XL, -LDT holds L and -SMT holds M.
    	fileL = new File( cacheDir, cacheKey + "-LDT" + ".img" );
    	fileS = new File( cacheDir, cacheKey + "-SDT" + ".img" );
    	fileXL = new File( cacheDir, cacheKey + "-XLT" + ".img" );
    	fileM = new File( cacheDir, cacheKey + "-SMT" + ".img" );

		//performance
		decodeOptions.inDither = false;		//don't dither (reduces color precision)
		decodeOptions.inScaled = false;
		decodeOptions.inPreferQualityOverSpeed = false;

		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;  //high precision
		
		// A task cancelled before this point returns null without touching the cache.
		if( this.isCancelled() )
		{
			return null;
		}
        // A missing file or an empty one left by an earlier failed run decodes to null, which
        // sends control into the rebuild below.
        if( fileS.exists() )
        { 
			outBmpS = BitmapFactory.decodeFile( fileS.getPath(), decodeOptions );
        }
        //decode the source only if no usable cached version was found
        if( outBmpS == null || (ImageDetailActivity.activeInstance.hdThumbnails && fileXL.length() == 0) )
        {
	        fileS.delete();			//delete first in case of an out of memory condition
	        // Opening these streams creates or empties all four files, so a failure part-way
	        // leaves empty files, and an empty -SDT is rebuilt on the next load.
	        fileOutL =  new FileOutputStream( fileL );
	        fileOutS =  new FileOutputStream( fileS );
	       	fileOutXL = new FileOutputStream( fileXL );
	       	fileOutM =  new FileOutputStream( fileM );
			
	        decodeOptions.inJustDecodeBounds = true;				//load only to size detect
	        if ( sourceUri != null )
	        {
	        	// Content uris are copied to a cache file first, because both the decoder and
	        	// ExifInterface below read from a path.
	        	sourcePath = new ImageFileUtils().copyUriToCache( context.getApplicationContext(), sourceUri, "attach.tmp" );
	        }
	        BitmapFactory.decodeFile( sourcePath, decodeOptions );
		    // The sample factor divides the shorter side by targetSize and rounds up. A 4000 x
		    // 3000 source with targetSize 1000 gives ceil(3000 / 1000) = 3, which BitmapFactory
		    // may lower to a power of two.
		    if( decodeOptions.outWidth < decodeOptions.outHeight )
		    {
		    	decodeOptions.inSampleSize = (int)Math.ceil( decodeOptions.outWidth / targetSize );
		    }
		    else
		    {
		    	decodeOptions.inSampleSize = (int)Math.ceil( decodeOptions.outHeight / targetSize);
		    }
			decodeOptions.inJustDecodeBounds = false;				//decode after size detect
			// The second pass decodes pixels with the sample size found above.
			bmp = BitmapFactory.decodeFile( sourcePath, decodeOptions );
			if ( bmp != null )
			{
				if ( ImageDetailActivity.activeInstance.hdThumbnails )
				{
					// inPreferredConfig is only a request, so HD mode copies the result when the
					// decoder picked another config.
					if ( bmp.getConfig() != Bitmap.Config.ARGB_8888 )
					{
						bmp = bmp.copy( Bitmap.Config.ARGB_8888, false );
					}
				}

				width = bmp.getWidth();
				height = bmp.getHeight();

				//read EXIF and map the orientation code to degrees
				try
				{
					ExifInterface exif = new ExifInterface(sourcePath);
					rotation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );

					// A mirrored orientation code takes the rotation of its code. A failed EXIF read
					// leaves rotation at 0.
					if( rotation == ExifInterface.ORIENTATION_NORMAL || rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL )
					{
						rotation = 0;
					}
					else if( rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_TRANSVERSE )
					{
						rotation = 90;
					}
					else if( rotation == ExifInterface.ORIENTATION_ROTATE_180 || rotation == ExifInterface.ORIENTATION_FLIP_VERTICAL )
					{
						rotation = 180;
					}
					else if( rotation == ExifInterface.ORIENTATION_ROTATE_270 || rotation == ExifInterface.ORIENTATION_TRANSPOSE )
					{
						rotation = 270;
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}

				if ( sourceUri != null )
				{
				}

		    	//size lower res image keeping aspect ratio
				int scaledWidth;
				int scaledHeight;
		    	// The long side becomes targetSize, and the short side keeps the aspect ratio,
		    	// rounded. A 1000 x 1500 portrait with targetSize 600 gives 600 / 1.5 + 0.49 =
		    	// 400.49, so 400 x 600. Comparing with targetSize / targetSize is comparing the
		    	// ratio with 1.
		    	if ( rotation == 0 || rotation == 180 )
		    	{
		    		if ( width / height < ((targetSize) / (targetSize)))	
			    	{	    		
			    		scaledWidth = (int)((targetSize) / (height / width) + 0.49);
			    		scaledHeight = (int)(targetSize);
			    	}	
			    	else   	    	
			    	{	    		
			    		scaledHeight = (int)((targetSize) / (width / height) + 0.49);
			    		scaledWidth = (int)(targetSize);
			    	}	    		    		    		    		    	
		    	}
		    	else
		    	{
		    		// At 90 or 270 degrees the sizes are swapped for the turned output, so the
		    		// same 1000 x 1500 source becomes 600 x 400.
		    		if ( width / height < (targetSize) / (targetSize ))	
			    	{	    		
			    		scaledHeight = (int)((targetSize) / (height / width) + 0.49);
			    		scaledWidth = (int)(targetSize);
			    	}	
			    	else   	    	
			    	{	    		
			    		scaledWidth = (int)((targetSize) / (width / height) + 0.49);
			    		scaledHeight = (int)(targetSize);
			    	}	
		    	}

		    	//save image
		    	if ( !this.isCancelled() )
				{

					// AA.lockA is also held by SaveImageTask.saveImage, so cache building and
					// saving never run at the same time.
					synchronized( AA.lockA )
					{
						//save lower res
			    		if ( ImageDetailActivity.activeInstance.hdThumbnails )
						{
							// HD mode passes the EXIF rotation into the AA transform; the target
							// size is the full output, with zero offsets.
							outBmpS = transformAndSave( bmp, (int)width, (int)height, scaledWidth, scaledHeight, fileOutS, rotation, 0, 0, scaledWidth, scaledHeight,
															  scaledWidth, scaledHeight );
						}
						else
						{
							// The non-HD path only turns the decoded bitmap, without resizing it,
							// and writes it as S.
							outBmpS = rotateAndSave( bmp, (int)width, (int)height, scaledWidth, scaledHeight, fileOutS, rotation, false );
						}
						// The full decode is freed once a separate S bitmap exists.
						if ( bmp != null && bmp != outBmpS )
						{
							bmp.recycle();
						}

			    		if ( ImageDetailActivity.activeInstance.hdThumbnails )
						{
							//XL: fill the large cell keeping aspect ratio, centered
							if ( !this.isCancelled() && outBmpS != null )
							{
								// XL covers a square cellSizeL cell: the shorter side fills the
								// cell and the other side overflows. For a 1000 x 1500 source with
								// a 300 cell, transformHeight is 300 / 0.667 + 0.49, giving 450,
								// and transformWidth is 300.
								float cellHeight = ImageDetailActivity.activeInstance.cellSizeL;
								float cellWidth = ImageDetailActivity.activeInstance.cellSizeL;
								float transformWidth;
								float transformHeight;
								if ( rotation != 0 && rotation != 180 )
								{
									// Rotated sources compare against the swapped ratio. The same
									// 1000 x 1500 turned 90 degrees gives a transform of 450 x
									// 300.
									if ( width / height < cellHeight / cellWidth )
									{
										transformWidth = (int)(cellHeight / (width / height) + 0.49);
										transformHeight = cellHeight;
									}
									else
									{
										transformHeight = (int)(cellWidth / (height / width) + 0.49);
										transformWidth = cellWidth;
									}
								}
								else if ( width / height < cellWidth / cellHeight )
								{
									transformHeight = (int)(cellWidth / (width / height) + 0.49);
									transformWidth = cellWidth;
								}
								else
								{
									transformWidth = (int)(cellHeight / (height / width) + 0.49);
									transformHeight = cellHeight;
								}
								if( !ImageDetailActivity.activeInstance.singleImage )
								{
									// The offsets center the crop. For the 300 x 450 case they are
									// (300 - 300) / 2 = 0 and (450 - 300) / 2 = 75. The source is
									// the already turned S, so the rotation here is 0.
									outBmpXL = transformAndSave( outBmpS, scaledWidth, scaledHeight, (int) cellWidth, (int) cellHeight, fileOutXL, 0,
											(int)((transformWidth - cellWidth) / 2.0f), (int)((transformHeight - cellHeight) / 2.0f), transformWidth, transformHeight,
											(int) cellWidth, (int) cellHeight );
								}
							}


							//L CELL SIZE: adjust final bitmap size to large cellSize
							if ( !this.isCancelled() && outBmpXL != null )
							{
								if( !ImageDetailActivity.activeInstance.singleImage )
								{
									// L is XL scaled to the square cellSize with no offsets. When
									// XL is null, as in single-image mode or after a failed step,
									// L and M are skipped and their files stay empty.
									outBmpL = transformAndSave( outBmpXL, outBmpXL.getWidth(), outBmpXL.getHeight(), (int) (ImageDetailActivity.activeInstance.cellSize),
											(int) (ImageDetailActivity.activeInstance.cellSize), fileOutL, 0, 0, 0, (int) (ImageDetailActivity.activeInstance.cellSize),
											(int) (ImageDetailActivity.activeInstance.cellSize), (int) (ImageDetailActivity.activeInstance.cellSize), (int) (ImageDetailActivity.activeInstance.cellSize) );
								}
							}

							//M CELL SIZE: adjust final bitmap size to medium cellSize
							if ( !this.isCancelled() && outBmpL != null )
							{
								if( !ImageDetailActivity.activeInstance.singleImage )
								{
									// M is L scaled down again, to the square cellSizeS.
									outBmpM = transformAndSave( outBmpL, outBmpL.getWidth(), outBmpL.getHeight(), (int) (ImageDetailActivity.activeInstance.cellSizeS),
											(int) (ImageDetailActivity.activeInstance.cellSizeS), fileOutM, 0, 0, 0, (int) (ImageDetailActivity.activeInstance.cellSizeS),
											(int) (ImageDetailActivity.activeInstance.cellSizeS), (int) (ImageDetailActivity.activeInstance.cellSizeS), (int) (ImageDetailActivity.activeInstance.cellSizeS) );
								}
							}
						}
						else if ( !this.isCancelled() && outBmpS != null )
						{
							//L CELL SIZE: square thumbnail cropped to cellSize
							float cellHeight = ImageDetailActivity.activeInstance.cellSize;
							float cellWidth = ImageDetailActivity.activeInstance.cellSize;
							float fittedSize;
							if ( rotation != 0 && rotation != 180 )
							{
								if ( width / height < cellHeight / cellWidth )
								{
									fittedSize = (int)(cellHeight / (width / height) + 0.49);
								}
								else
								{
									fittedSize = (int)(cellWidth / (height / width) + 0.49);
								}
							}
							else if ( width / height < cellWidth / cellHeight )
							{
								fittedSize = (int)(cellWidth / (width / height) + 0.49);
							}
							else
							{
								fittedSize = (int)(cellHeight / (height / width) + 0.49);
							}
							if ( !ImageDetailActivity.activeInstance.singleImage )
							{
								// The non-HD path writes only L, as a cellSize square center crop
								// of S; the XL and M files are left empty.
								outBmpL = rotateAndSave( outBmpS, scaledWidth, scaledHeight, (int) cellWidth, (int) cellHeight, fileOutL, 0, true );
							}
						}

					}
				}
			}
			
			if( bmp != null && bmp != outBmpS )
			{
				bmp.recycle();
			}
			
			// All four streams are closed only on this rebuild path; the cached-S path never opens
			// them.
			fileOutL.close();  
			fileOutS.close();
			fileOutXL.close();
			fileOutM.close();
        }
		
		//clean up bitmaps
		if( outBmpL != null )
		{
			// The cache copies are already on disk, so these bitmaps are freed, and only S goes on
			// to the view.
			outBmpL.recycle();
		}

		if( outBmpXL != null )
		{
			outBmpXL.recycle();
		}

		if( outBmpM != null )
		{
			outBmpM.recycle();
		}

		//calculate viewzoomer final size
		//initial fit: adjust bitmap to view size
		targetWidth = metrics.widthPixels;
		// Immersive mode fits to the full physical screen instead of the usable display area.
		targetHeight = metrics.heightPixels;
		if( ImageDetailActivity.activeInstance.immersiveMode )
		{
			targetWidth = ImageLoader.getRealScreenSize().x;
			targetHeight = ImageLoader.getRealScreenSize().y;
		}

		if( outBmpS != null )
        {
			bitmapWidth = outBmpS.getWidth();
			bitmapHeight = outBmpS.getHeight();
			//aspect ratio based fitting
			if( bitmapWidth / bitmapHeight > (targetWidth / targetHeight) )
			{
				// The bitmap is fitted inside the screen. A 1200 x 800 bitmap (1.5) on a 1080 x
				// 1920 screen (0.5625) keeps width 1080 and gets height 1080 / 1.5 + 0.49, giving
				// 720.
				targetHeight = (int)((targetWidth / (bitmapWidth / bitmapHeight)) + 0.49);
			}
			else
			{
				targetWidth = (int)((targetHeight / (bitmapHeight / bitmapWidth)) + 0.49);
			}

			// A zero fitted size, for example from a degenerate bitmap, yields null instead of a
			// rescale.
			if( targetWidth > 0 && targetHeight > 0 )
			{
				// The rotation passed is 0 because S is already turned.
				outBmpS = ZoomBitmapTask2.rotateAndScale( outBmpS, (int)targetWidth, (int)targetHeight, 0);
			}
            else 
            {
            	outBmpS = null;
            }
        }
	    return( outBmpS );
    }
    
    protected Bitmap loadInBackground(String... params) 
    {
    	// Until the activity sets cellSize, no cache sizes exist, so the task returns null without
    	// loading anything.
    	if( ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.cellSize == 0 ) //cell size is non-zero once initialized
    	{
    		return null;
    	}
    	cacheKey = params[0].toString();
        try 
        {
        	// AA.Stop(2) is called before taking AA.lockB, so that a background job holding the
        	// lock can be stopped first.
        	AA.Stop( 2 );
        	// AA.lockB lets only one load decode at a time.
        	synchronized( AA.lockB )
			{
				Bitmap bmp = null;
				if( !this.isCancelled() )
				{
	        		bmp = decodeAndCache( sourcePath, cacheKey );
				}
				return bmp;
			}
        } 
        catch (IOException e) 
        {
        	// An IOException, such as a failed file open, gives null, and showBitmap then paints
        	// the view dark gray.
        	e.printStackTrace();
        }
        return( null );
    }

    /**
     * Runs on the UI thread through onPostExecute and uses the targetWidth and targetHeight left
     * by decodeAndCache.
     */
    protected void showBitmap(Bitmap bitmap) 
    {
        ZoomView zoomView = viewRef.get();
        if (zoomView != null) 
        {
    		// The view size is reset on every result, so a rotation of the device since the last
    		// load is taken into account.
    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    		zoomView.viewWidth = metrics.widthPixels;
    		zoomView.viewHeight = metrics.heightPixels;
        	if( ImageDetailActivity.activeInstance.immersiveMode )  
        	{  
        		zoomView.viewHeight = ImageLoader.getRealScreenSize().y;
        		zoomView.viewWidth = ImageLoader.getRealScreenSize().x;
        	}     	

			// A null result keeps any bitmap the view already holds.
			if ( bitmap != null )
			{
				//showing new bitmap so clean up any existing
				if ( zoomView.bitmap != null )
				{
					zoomView.bitmap.recycle();
					zoomView.bitmap = null;
				}
				// A bitmap is accepted only with a positive fitted size; a rejected one is
				// recycled below, so no bitmap is left unowned.
				if ( targetWidth > 0 && targetHeight > 0 )
				{
					zoomView.bitmap = bitmap;
				}
				if( zoomView.bitmap != bitmap )
				{
					bitmap.recycle();
				}
			}
            // The content and thumb sizes both take the fitted size, so a scale of 1 shows the
            // whole image.
            if( zoomView.bitmap != null )
            {
                zoomView.contentWidth = (int)(targetWidth);
                zoomView.contentHeight = (int)(targetHeight);
                zoomView.thumbWidth = (int)targetWidth;
                zoomView.thumbHeight = (int)targetHeight;

                // Centering happens only when the view is not zoomed, so an existing zoom level is
                // left as it is.
                if( zoomView.scale == 1 )    
                {
                	zoomView.centerContent();
                }
                zoomView.setBackgroundColor( Color.TRANSPARENT );
            }
            else
            {
            	zoomView.setBackgroundColor( Color.DKGRAY );
            }
            // Clearing cacheKey marks this load as finished.
            cacheKey = null;
            zoomView.invalidate(); //trigger a redraw
        }
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        // Runs off the UI thread; params[0] must be the cache key.
        return loadInBackground( params );
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // AsyncTask calls this on the UI thread with whatever loadInBackground returned, including
        // null.
        showBitmap( bitmap );
    }
}
