/*
 * Copies the content at uri into the cache file "full.tmp" on a background thread, then on the UI
 * thread passes the copied path to an ImageLoader. That loader measures the file and fills
 * imageView. The fields context, uri, imageView and cacheName must be set before execute.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

class ImageLoadTask2 extends AsyncTask<Bitmap, Void, Bitmap>{
    
    ZoomView imageView;
    String cacheName;
    Context context;
    Uri uri;
    String copiedPath;
    
    @Override
    protected Bitmap doInBackground(Bitmap... arg) {
    	copiedPath = new ImageFileUtils().copyUriToCache(context.getApplicationContext(), uri, "full.tmp");
    	return null;
    }

    // The view is set up on the UI thread.
    @Override
    protected void onPostExecute(Bitmap result) {
    	ImageLoader loader = new ImageLoader(context, imageView, copiedPath);
    	loader.cacheName = cacheName;
    	loader.decodeImage();
    }
}
