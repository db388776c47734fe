// Stands in for the phone's decoding of a missing file, which gives null: under Robolectric the open
// creates the file, so a stale cell decoding a just deleted or moved image would put an empty file in
// its place. Host code; not part of the app.
package com.zalvazo.imageviewer.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = BitmapFactory.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class MissingFileDecode extends ShadowNativeBitmapFactory {
	@Implementation
	protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		return new File(path).exists() ? reflector(Decoder.class).decodeFile(path, options) : null;
	}

	@ForType(BitmapFactory.class)
	interface Decoder {
		@Static
		@Direct
		Bitmap decodeFile(String path, BitmapFactory.Options options);
	}
}
