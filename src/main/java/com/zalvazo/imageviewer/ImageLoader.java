/*
 * Sets up a ZoomView to show one full image file. decodeImage reads the screen size, then reads
 * the file's bounds and EXIF orientation, fits the image to the screen, writes the sizes and the
 * zoom limits into the view, and starts a ZoomBitmapTask to decode the image. The screen sizes are
 * static and shared by all instances. initScreenSize must run before measureImage, because it
 * resets the scaled sizes to the screen size and the fit compares against those sizes.
 */
package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;

public class ImageLoader {
        
        Context context;
        public float scaledWidth;
        public float scaledHeight;
        public static float screenWidth;
        public static float screenHeight;
        public static int realScreenHeight;
        public static int realScreenWidth;
        ZoomView imageView;
        String path;
        String cacheName;
        int orientation;
        int imageWidth, imageHeight;
        
        public ImageLoader(Context context, ZoomView imageView, String imagePath)
        {
        	this.context = context;
        	this.imageView = imageView;
        	this.path = imagePath;
        }
        
        private void measureImage(String path)
        {
        	BitmapFactory.Options ops = new BitmapFactory.Options();
		// With bounds-only decoding, no pixels are allocated; only outWidth and outHeight are
		// filled.
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, ops);
		
		try 
        	{
    			ExifInterface exif = new ExifInterface(path);
    			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    			// The EXIF tag is mapped to degrees, and each mirrored tag takes the rotation of
    			// its partner. Other values stay as their raw number. If reading the EXIF data
    			// throws, orientation keeps its earlier value, which is 0 for a new instance.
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
    		
			
		imageWidth = ops.outWidth;
		imageHeight = ops.outHeight;
		float w = imageWidth;
		float h = imageHeight;
		
	  	// Make sure the bitmap width and height are enforced to the correct aspect ratio
		if (orientation == 0 || orientation == 180)
        {
			// Only one side is shrunk; the other keeps the screen value from initScreenSize. For
			// example, on a 1080x1920 screen a 4000x3000 image has a ratio of 1.333, which is more
			// than 0.5625, so scaledHeight = (int)(1080/1.333+0.49) = 810 and scaledWidth stays
			// 1080.
			if (w / h > screenWidth / screenHeight)
         		{
                		scaledHeight = (int) ((screenWidth / (w / h)) + 0.49);
         		}
         		else {
         			scaledWidth = (int) ((screenHeight / (h / w)) + 0.49);
        		 	}        	
        	} else {
        		// A 90 or 270 degree image is shown turned, so its ratio is compared with the
        		// inverse screen ratio. For example, 4000x3000 on a 1080x1920 screen gives 1.333,
        		// which is not more than 1.778, so scaledHeight = (int)(1080/0.75+0.49) = 1440
        		// while scaledWidth stays 1080.
        		if (w / h > screenHeight / screenWidth)
         		{
        			scaledWidth = (int) ((screenHeight / (w / h)) + 0.49);
         		}
         		else {
         			scaledHeight = (int) ((screenWidth / (h / w)) + 0.49);
        		 	}
        	}
    }
        
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static Point getRealScreenSize(){
        	Point size = new Point();
        	if (ImageDetailActivity.activeInstance != null)
        		ImageDetailActivity.activeInstance.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }
    
    // Get the screen metrics
    private void initScreenSize()
    {
    	// In immersive mode the real display size replaces the application metrics, so the fit
    	// covers the whole screen.
    	DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Point point = getRealScreenSize();
    	if (ImageDetailActivity.activeInstance != null)
        {
    		if (ImageDetailActivity.activeInstance.immersiveMode)
    		{
                screenHeight = point.y;
                screenWidth = point.x;
            }
        }
        
        scaledWidth = screenWidth;
        scaledHeight = screenHeight;
        
        // On KitKat and later the real size comes from the display; on earlier versions it falls
        // back to the metrics size.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
        	realScreenHeight = point.y;
        	realScreenWidth = point.x;
        } else {
        	realScreenHeight = (int)screenHeight;
        	realScreenWidth = (int)screenWidth;
        }
    }
    
    public void decodeImage()
    {
    	initScreenSize();
    	measureImage(path);
    	    	
    	// ScaledWidths are measured
    	imageView.contentHeight = (int)scaledHeight;
    	imageView.contentWidth = (int)scaledWidth;
    	imageView.displayHeight = imageHeight;
    	imageView.displayWidth = imageWidth;
    	imageView.viewWidth = (int)screenWidth;
    	imageView.viewHeight = (int)screenHeight;
    	imageView.rotation = orientation;
    	imageView.bitmapWidth = (int)scaledWidth;
    	imageView.bitmapHeight = (int)scaledHeight;
    	
    	// Test for a 1:1 scale, mark maxScale as 1.0
    	if (imageWidth <= scaledWidth)
    	{
    		imageView.maxScale = 1.0f;
    	} else {
    		imageView.maxScale = imageWidth / scaledWidth;
    	}
    	imageView.doubleTapScale = imageView.maxScale;
    	

    	// If not zoomed, center the view
    	if (imageView.scale == 1.0)
    	{
    		imageView.centerContent();
    	}
    	
    	// Turn the view cache off
		imageView.setUseCache(false);
		
    	// The task receives the fitted size as its target, the file's full size as its source, and
    	// cacheName as its file path.
    	ZoomBitmapTask loadTask = new ZoomBitmapTask(imageView, context.getApplicationContext());

    	loadTask.reqHeight = (int)scaledHeight;
    	loadTask.reqWidth = (int)scaledWidth;
    	loadTask.outHeight = imageHeight;
    	loadTask.outWidth = imageWidth;
    	loadTask.rotation = orientation;
    	loadTask.filePath = cacheName;
		imageView.fitToView = false;
    	loadTask.execute(path);
        
        // Clean up
        path = null;
        context = null;
        cacheName = null;
        imageView = null;
    }
}
