package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Copies the URI content to the cache file "full.tmp", then decodes it through ImageLoader.
 * context, uri, imageView and cacheName must be set before execute. The result is always null.
 */
class ImageLoadTask2 extends AsyncTask<Bitmap, Void, Bitmap>{
    
    ZoomView imageView;
    String cacheName;
    Context context;
    Uri uri;
    String f;
    
    @Override
    protected Bitmap doInBackground(Bitmap... arg) {
    	ImageFileUtils in = new ImageFileUtils();
    	f = in.copyUriToCache(context.getApplicationContext(), uri, "full.tmp");
    	return null;
    }

    // The view is set up on the UI thread.
    @Override
    protected void onPostExecute(Bitmap result) {
    	ImageLoader l = new ImageLoader(context, imageView, f);
    	l.cacheName = cacheName;
    	l.decodeImage();
    }
}
