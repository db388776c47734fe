package com.zalvazo.imageviewer;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.io.IOException;

/**
 * One ViewPager page. It shows a cached landscape or portrait image, else a cached or EXIF
 * thumbnail fitted to the view, and starts LoadImageTask when needed.
 */
public class ImageDetailFragment extends Fragment {
    private int position;
    private ZoomView imageView;
    private LoadImageTask loadTask;
    String imageId;
    String imagePath;
    int orientation;


    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number to load
     * @return A new instance of ImageDetailFragment with imageNum extras
     */
    static ImageDetailFragment newInstance(int imageNum, ViewPager container) {
        // Only the image number is stored, under "resId". onCreate reads it back.
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("resId", imageNum);
        f.setArguments(args);
        return f;
    }

    public void loadImage()
    {
    	// Use the screen size (or the real screen size in immersive mode) as the view size
    	DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
    	imageView.viewWidth = metrics.widthPixels;
    	imageView.viewHeight = metrics.heightPixels;
    	if (ImageDetailActivity.activeInstance != null)
    	{
    		if (ImageDetailActivity.activeInstance.immersiveMode)
    		{
    			imageView.viewHeight = ImageLoader.getRealScreenSize().y;
    			imageView.viewWidth = ImageLoader.getRealScreenSize().x;
    		}
    	}
    	
        String cacheDir = getActivity().getCacheDir().getPath();
        // Cache names are imageId plus a suffix. For example, imageId "photo.jpgD" gives
        // "photo.jpgD-HDL.img".
        String fileName = cacheDir + "/" + imageId + "-HDL" + ".img";
        String fileNamePortrait = cacheDir + "/" + imageId + "-HDP" + ".img";
        String thumbName = cacheDir + "/" + imageId + "-SDT" + ".img";
        File thumb = new File(cacheDir + "/" + imageId + "-HDL" + ".img");
        File thumbPortrait = new File(cacheDir + "/" + imageId + "-HDP" + ".img");
        File tl = new File(cacheDir + "/" + imageId + "-SDT" + ".img");
        File extraLarge = new File(cacheDir, imageId + "-XLT" + ".img");

        Bitmap thumbBmp = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDither = false;
        opts.inPreferQualityOverSpeed = false;
        
        // Get new HD image for the orientation of the screen
        float newWidth, newHeight;
        // Recycle the previous bitmap before replacing it, so a reload does not hold two images.
        if (imageView.bitmap != null)
        {
        	imageView.bitmap.recycle();
        	imageView.bitmap = null;
        }
        // if Landscape, use the landscape HD image, else the portrait one
        if (metrics.widthPixels > metrics.heightPixels)
        {
        	if (thumb.exists())
        	{
        		imageView.bitmap = BitmapFactory.decodeFile(fileName, opts);
        	}
        } else {
        	if (thumbPortrait.exists())
        	{
        		imageView.bitmap = BitmapFactory.decodeFile(fileNamePortrait, opts);
        	}
        }
        
    	// These are the size of the last decode through opts. They are replaced below when a
    	// thumbnail is used.
    	newWidth = opts.outWidth;
    	newHeight = opts.outHeight;
        
    	// If no hi-def image is cached, load the thumbnail (no rotate)
    	if (imageView.bitmap == null)
    	{
    		// Variables for matching displayed image size
        	float reqWidth = (int)imageView.viewWidth;
        	float reqHeight = (int)imageView.viewHeight;
        	
        	// Decoding with the same opts makes outWidth/outHeight below describe this thumbnail.
        	if (tl.exists()) thumbBmp = BitmapFactory.decodeFile(thumbName, opts);
        	// Scale the image as necessary and put it in the image view for the viewpager
        	if (thumbBmp != null)
            {
        		float iRatio;
        		float w = opts.outWidth;
            	float h = opts.outHeight;
        		iRatio = w / h;
        		// Make sure the bitmap width and height are enforced to the correct aspect ratio
        		if (iRatio > (reqWidth / reqHeight))
        		{
        			reqHeight = (int) ((reqWidth / iRatio) + 0.49);
        		}
        		else {
        			reqWidth = (int) ((reqHeight / (h / w)) + 0.49);
        		}        	
	        	imageView.bitmap = ZoomBitmapTask2.rotateAndScale(thumbBmp, (int)reqWidth, (int)reqHeight, 0);
	        	newWidth = reqWidth;
	        	newHeight = reqHeight;
	    		// Recycle thumbnail before setting the Bitmap ref to null
	        	if (imageView.bitmap != thumbBmp) thumbBmp.recycle();
	        	thumbBmp = null;
            }
    	}    	
        // Now check if we should use EXIF thumbnail - if we haven't got an imageView Bitmap already
    	boolean foundExif = false;
        if (ImageDetailActivity.activeInstance != null)
        {
	        if (!ImageDetailActivity.activeInstance.singleImage)
	        {
	        	if (imageView.bitmap == null)
	            {
	            	if (ImageDetailActivity.activeInstance.showFastMode)
	            	{
	            		if (ImageDetailActivity.activeInstance.fastMode)
	            		{
	    		    	    float reqWidth = (int)imageView.viewWidth;
	    		   	    	float reqHeight = (int)imageView.viewHeight;
	    					newWidth = reqWidth;
	    					newHeight = reqHeight;
		
	            			try 
	            			{
	                			ExifInterface exif = new ExifInterface(imagePath);
	                			if (exif.getThumbnail() != null)
	                			{
	                				thumbBmp = BitmapFactory.decodeByteArray(exif.getThumbnail(), 0, exif.getThumbnail().length);
	                			}
	                			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	                		    // Map the EXIF tag to degrees; a mirrored tag takes the rotation of its
	                		    // code. Other tag values stay as their raw number.
	                		    if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) orientation = 0;
	                		    else 
	                		    	if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE) orientation = 90;
	                		    	else 
	                		    		if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) orientation = 180;
	                		    		else 
	                		    			if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSPOSE) orientation = 270;
	                		    	}
	            			catch (IOException e) 
	            			{
	            				e.printStackTrace();
	            			}
	                					
	            			// Rotate and scale the image as necessary and put it in the image view for the viewpager
	                    	if (thumbBmp != null)
	                        {
	                    		float w = thumbBmp.getWidth();
	                    		float h = thumbBmp.getHeight();
	                        	
	                        	// Make sure the bitmap width and height are enforced to the correct aspect ratio
	                       	 	if (orientation == 0 || orientation == 180)
	                	        {
	                       		 	if (w / h > reqWidth / reqHeight)
	                        		{
	                       		 		newHeight = (int) ((reqWidth / (w / h)) + 0.49);
	                        		}
	                        		else {
	                        			newWidth = (int) ((reqHeight / (h / w)) + 0.49);
	                       		 	}        	
	                	        } else {
	                	        	if (w / h > reqHeight / reqWidth)
	                        		{
	                       		 		newWidth = (int) ((reqHeight / (w / h)) + 0.49);
	                        		}
	                        		else {
	                        			newHeight = (int) ((reqWidth / (h / w)) + 0.49);
	                       		 	}
	                	        }
	    		           		imageView.bitmap = ZoomBitmapTask2.rotateAndScale(thumbBmp, (int)newWidth, (int)newHeight, orientation);
	    		           		if (imageView.bitmap != thumbBmp) thumbBmp.recycle();
	                    		thumbBmp = null;
	                    		foundExif = true;	// set flag so the full image is still loaded over the EXIF thumbnail
	                        }
	            		}
	            	}
	            }
	        }
        }
        // Set the initial content size and center it
        if (imageView.bitmap != null)
        {
            // The fitted size is both the content size and the thumbnail size used by the view.
            imageView.contentWidth = (int)newWidth;
            imageView.contentHeight = (int)newHeight;
            imageView.thumbWidth = (int)newWidth;
            imageView.thumbHeight = (int)newHeight;
        	imageView.centerContent();
        }
        
    	// Transparent background while loading by default
    	imageView.setBackgroundColor(Color.TRANSPARENT);
    	
        // Start the full load if nothing is shown yet, only the EXIF thumbnail is shown, or the extra large image is missing
        if (imageView.bitmap == null || foundExif || (ImageDetailActivity.activeInstance.hdThumbnails && extraLarge.length() == 0))
        {
	    	// Set background colour to show that a process is working
        	if (!foundExif)
        	{
        		imageView.setBackgroundColor(Color.DKGRAY); // not for exif-based load
        	}

        	// Kept in a field so onDestroy and onDestroyView can cancel its decode.
        	loadTask = new LoadImageTask(imageView, getActivity());
        	if (ImageDetailActivity.activeInstance != null)
            {
                if (ImageDetailActivity.activeInstance.isUri){
                    // For URI sources the page position indexes uriList directly.
                    loadTask.sourceUri = ImageDetailActivity.activeInstance.uriList.get(position);
                }
            }
            loadTask.cacheKey = imageId;
    		loadTask.sourcePath = imagePath;
    		loadTask.context = getActivity();
            loadTask.execute(imageId);
        }
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (ImageDetailActivity.activeInstance != null)
    	{
    		// A non-folder source without a cursor had no view created in onCreateView, so stop
    		// here.
    		if (!ImageDetailActivity.activeInstance.isFolder)
    		{
    			if (ImageDetailActivity.activeInstance.cursor == null)
    			{
    				return;
    			}
    		}
    	}
        
        // Show the image at once if it is at the initial position and no view is current yet
        if (ImageDetailActivity.activeInstance != null)
        {
        	if (ImageDetailActivity.activeInstance.currentView == null)
        	{
        		if (position == ImageDetailActivity.activeInstance.currentPosition)
				{
        			ImageDetailActivity.activeInstance.showImage(position, false);
				}
        	}
        }
        
        // For a single image not from review, only show a dark grey background
    	if (ImageDetailActivity.activeInstance != null)
    	{
    		if (ImageDetailActivity.activeInstance.singleImage && !ImageDetailActivity.activeInstance.fromReview)
    		{
    			imageView.setBackgroundColor(Color.DKGRAY);
    		} else {
    			loadImage();
    		}
    	}
    	
    	// Cleared once the load has started. After this, onDestroy and onDestroyView skip the
    	// bitmap release.
    	imageView = null;
    	imageId = null;
    	imagePath = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the fragment was created without arguments.
        position = getArguments() != null ? getArguments().getInt("resId") : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	if (ImageDetailActivity.activeInstance != null)
    	{
    		if (!ImageDetailActivity.activeInstance.isFolder)
    		{
    			if (ImageDetailActivity.activeInstance.cursor == null)
    			{
    				// A non-folder source with no cursor finishes the activity, and no view is
    				// returned.
    				if (ImageDetailActivity.activeInstance != null) ImageDetailActivity.activeInstance.finish();
    				return null;
    			}
    		}
    	}
    	
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);

        // Below is for all data sources
        if (ImageDetailActivity.activeInstance != null)
		{
        	if (!ImageDetailActivity.activeInstance.isFolder)
			{
        		// imageId and imagePath are read only from a non-empty cursor that is not a
        		// content URI. Otherwise they stay unset.
        		if (ImageDetailActivity.activeInstance.cursor.getCount() > 0 && ImageDetailActivity.activeInstance.cursor.getColumnCount() > 0 && !ImageDetailActivity.activeInstance.isContentUri)
        		{
        			ImageDetailActivity.activeInstance.cursor.moveToPosition(position);
					imageId = ImageDetailActivity.activeInstance.cursor.getString(ImageDetailActivity.activeInstance.cursor.getColumnIndex(MediaStore.Images.Media._ID));
					imagePath = ImageDetailActivity.activeInstance.cursor.getString(ImageDetailActivity.activeInstance.cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        		}
			} else {
                if (ImageDetailActivity.activeInstance.isUri){
                    imagePath = null;
                    // The last path segment plus "D" becomes the cache id. For example,
                    // "/a/photo.jpg" gives "photo.jpgD".
                    imageId = ImageDetailActivity.activeInstance.uriList.get(position).getPath();
                    imageId = imageId.substring(imageId.lastIndexOf("/") + 1) + "D";
                } else {
                    // rootPath is joined without a separator, so it must end with one.
                    imagePath = ImageDetailActivity.activeInstance.rootPath + (String)ImageDetailActivity.activeInstance.fileNames.get(position);
                    imageId = ((String) ImageDetailActivity.activeInstance.fileNames.get(position)) + "D";
                }
			}
		}
        
        imageView = v.findViewById(R.id.imageView);

        // Set position number in the ZoomView
        imageView.pageIndex = position;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kill any other active tasks
        AA.Stop(1);
        AA.disable();	// Ensure processor flag is disabled
    	if (imageView != null) 
    	{
    		imageView.bitmap.recycle();
    		imageView.bitmap = null;
    		imageView.release();
    	}
    	if (loadTask != null)
    	{
    		if (loadTask.decodeOptions != null)
    		{
    			// Asks BitmapFactory to abort a decode running with these options.
    			loadTask.decodeOptions.requestCancelDecode();
    		}
    	}
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Kill any other active tasks
        AA.Stop(1);
        AA.disable();	// Ensure processor flag is disabled
    	if (imageView != null) 
    	{
    		imageView.bitmap.recycle();
    		imageView.bitmap = null;
    		imageView.release();
    	}
    	if (loadTask != null)
    	{
    		// Cancel without interrupting the worker thread. The decode cancel below stops the
    		// running decode.
    		loadTask.cancel(false);
    		if (loadTask.decodeOptions != null)
    		{
    			loadTask.decodeOptions.requestCancelDecode();
    		}
    	}
    }
}
