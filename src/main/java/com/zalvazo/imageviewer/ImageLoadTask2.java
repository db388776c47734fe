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
    
    @Override
    protected Bitmap doInBackground(Bitmap... arg) {
    	ImageFileUtils in = new ImageFileUtils();
    	String f = in.copyUriToCache(context.getApplicationContext(), uri, "full.tmp");
    	ImageLoader l = new ImageLoader(context, imageView, f);
    	l.cacheName = cacheName;
    	l.decodeImage();
    	return null;
    }
}
