package com.zalvazo.imageviewer;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WallpaperSetter
{
	
	/**
	 * Renders the current edit at wallpaper size from AA.fullBitmap and applies it.
	 * fullBitmap and screenBitmap must be non-null. Output height is the real screen width in
	 * landscape and the real screen height in portrait.
	 */
	public static void setWallpaper(ZoomView imageView, Context context) {
		int ow;
		int oh;
		
		// output width from the zoomed content or the image aspect, height from the screen
		if(imageView.viewWidth > imageView.viewHeight) {
			if(imageView.contentWidth == imageView.viewWidth && imageView.contentHeight == imageView.viewHeight) ow = (int)(imageView.contentWidth*imageView.scale);
			else if(imageView.rotation != 0 && imageView.rotation != 180) ow = (int)(AA.screenBitmap.getWidth()*(float)((float)AA.fullBitmap.getHeight()/AA.fullBitmap.getWidth()));
			else ow = (int)(AA.screenBitmap.getWidth()*(float)((float)AA.fullBitmap.getWidth()/AA.fullBitmap.getHeight()));
			
			oh = ImageLoader.realScreenWidth;
		}
		else {
			if(imageView.contentWidth == imageView.viewWidth && imageView.contentHeight == imageView.viewHeight) ow = (int)(imageView.contentWidth*imageView.scale);
			else if(imageView.rotation != 0 && imageView.rotation != 180) ow = (int)(AA.screenBitmap.getHeight()*(float)((float)AA.fullBitmap.getHeight()/AA.fullBitmap.getWidth()));
			else ow = (int)(AA.screenBitmap.getHeight()*(float)((float)AA.fullBitmap.getWidth()/AA.fullBitmap.getHeight()));
			
			AA.screenBitmap.getHeight();
		
			oh = ImageLoader.realScreenHeight;
		}

		// content fills the view: take the zoomed image size, limited by the crop offset
		if(imageView.contentWidth == imageView.viewWidth && imageView.contentHeight == imageView.viewHeight) {
			if(imageView.rotation != 0 && imageView.rotation != 180) {
				AA.transformWidth = AA.fullBitmap.getHeight()*(imageView.scale/imageView.doubleTapScale);
				AA.transformHeight = AA.fullBitmap.getWidth()*(imageView.scale/imageView.doubleTapScale);
				
				if(AA.transformWidth-AA.cropX < ow) ow = (int)(AA.transformWidth-AA.cropX);
				if(AA.transformHeight-AA.cropY < oh) oh = (int)(AA.transformHeight-AA.cropY);
			}
			else {
				// The sides are the source scaled by scale/doubleTapScale. Example: 4000×3000 at
				// 0.5 gives transformHeight 1500 and transformWidth 2000. With cropX 800, ow is limited
				// to 1200.
				AA.transformHeight = AA.fullBitmap.getHeight()*(imageView.scale/imageView.doubleTapScale);
				AA.transformWidth = AA.fullBitmap.getWidth()*(imageView.scale/imageView.doubleTapScale);
				
				if(AA.transformWidth-AA.cropX < ow) ow = (int)(AA.transformWidth-AA.cropX);
				if(AA.transformHeight-AA.cropY < oh) oh = (int)(AA.transformHeight-AA.cropY);
			}
		}
		else {
			// Without zoomed content, the output size itself is the zoom target.
			AA.transformHeight = oh;
			AA.transformWidth = ow;
		}

		Bitmap resizedImage = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
	
		// applyZoom reads the target size from clipWidth/clipHeight.
		AA.clipWidth = resizedImage.getWidth();
		AA.clipHeight = resizedImage.getHeight();

		// keep the preview's zoom result value across this render
		final int zoomResultSum = AA.zoomResultSum;
		
		if (resizedImage != null && AA.fullBitmap != null) AA.applyZoom(resizedImage, AA.fullBitmap, AA.fullBitmap.getWidth(), AA.fullBitmap.getHeight(), resizedImage.getWidth(), resizedImage.getHeight(), 1.0f, 1);
		
		AA.zoomResultSum = zoomResultSum;
		
		if(ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.dNormalize) {
			AA.applyNormalize(resizedImage, resizedImage, resizedImage.getWidth(), resizedImage.getHeight(), 1);
		}
		if(ImageDetailActivity.activeInstance != null && ImageDetailActivity.activeInstance.whiteBalance) {
			AA.applyWhiteBalance(resizedImage, resizedImage, resizedImage.getWidth(), resizedImage.getHeight(), 1);
		}
		if(ImageDetailActivity.activeInstance != null) {
			AA.applyLevels(resizedImage, resizedImage, resizedImage.getWidth(), resizedImage.getHeight(), ImageDetailActivity.activeInstance.brightness, ImageDetailActivity.activeInstance.saturation, ImageDetailActivity.activeInstance.contrast, (int)ImageDetailActivity.activeInstance.temperature, false, false);
		}
		
		ByteArrayOutputStream bsOut = new ByteArrayOutputStream(2048);
		// The whole image is held in memory as a JPEG at quality 100 before it is streamed.
		resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, bsOut);
		byte[] dataOut = bsOut.toByteArray();
		
		try {
			// The desired size is set before setStream so the wallpaper is sized to this render.
			WallpaperManager.getInstance(context).suggestDesiredDimensions(resizedImage.getWidth(), resizedImage.getHeight());
			WallpaperManager.getInstance(context).setStream(new ByteArrayInputStream(dataOut));
			bsOut.close();
			if(resizedImage != null) resizedImage.recycle();
			
			Toast.makeText(context, context.getResources().getString(R.string.Txt_Done), Toast.LENGTH_SHORT).show();
		} catch (IOException e) { e.printStackTrace(); }
	}
}
