// Stands in for the device around the app: its storage volumes (external storage and, when added,
// a removable one), the two system providers installed on it (MediaStoreProvider,
// ExternalStorageDocuments), the user's answer to the storage permission dialog, and a camera
// writing JPEGs. Host code for tests and Launch; not part of the app.
package com.zalvazo.imageviewer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {

	/** Root of the removable volume, or null when none was added. */
	static File removable;

	private Host() {
	}

	/**
	 * Points external storage at the folder and installs the media store and the documents
	 * provider. Storage permission is not granted here (see grantStorage).
	 */
	public static void setUp(File storage) {
		removable = null;
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// Public folders (Pictures, DCIM...) and the app's external files dir sit on it, as on a phone.
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ProviderInfo media = new ProviderInfo();
		media.authority = "media";
		media.exported = true;
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);

		ProviderInfo docs = new ProviderInfo();
		docs.authority = ExternalStorageDocuments.AUTHORITY;
		docs.exported = true;
		docs.grantUriPermissions = true;
		docs.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		docs.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(ExternalStorageDocuments.Front.class).create(docs);
	}

	/**
	 * Adds a mounted removable volume at root, which must sit at a two-segment path such as
	 * "/tmp/sd123" (a phone's "/storage/XXXX-XXXX"). getExternalFilesDirs lists it only in tests
	 * run with @Config(shadows = Host.Volumes.class).
	 */
	public static File addRemovableVolume(File root) {
		removable = root;
		File files = Volumes.filesDir(root);
		files.mkdirs();
		ShadowEnvironment.setExternalStorageRemovable(files, true);
		ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
		return root;
	}

	/** The user's "Allow" in the storage permission dialog. */
	public static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Volumes the media store indexes: external storage, then the removable volume. */
	static List<File> volumes() {
		List<File> list = new ArrayList<File>();
		list.add(Environment.getExternalStorageDirectory());
		if (removable != null)
			list.add(removable);
		return list;
	}

	static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg"))
			return "image/jpeg";
		if (ext.equals("png") || ext.equals("gif"))
			return "image/" + ext;
		if (ext.equals("bmp"))
			return "image/x-ms-bmp";
		return null;
	}

	/**
	 * Writes a real JPEG of the given size and colour, with a diagonal so rotation shows. When
	 * orientation (EXIF code, e.g. ExifInterface.ORIENTATION_ROTATE_90) or dateTime
	 * ("yyyy:MM:dd HH:mm:ss") are given they go into its EXIF.
	 */
	public static File writeJpeg(File file, int width, int height, int color, int orientation, String dateTime)
			throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Math.max(2, width / 20));
		canvas.drawLine(0, 0, width, height, paint);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != 0 || dateTime != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			if (orientation != 0)
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			if (dateTime != null)
				exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
			exif.saveAttributes();
		}
		return file;
	}

	/**
	 * Runs the main looper, advancing the clock, until the loaders and the AsyncTasks are done and
	 * nothing is left to run (at most a minute).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Lists the removable volume in Context.getExternalFilesDirs, as a phone with an SD card does. */
	@Implements(className = "android.app.ContextImpl")
	public static class Volumes extends ShadowContextImpl {

		static File filesDir(File root) {
			return new File(root, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		}

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			File[] dirs = super.getExternalFilesDirs(type);
			if (removable == null)
				return dirs;
			return new File[] { dirs[0], filesDir(removable) };
		}
	}
}
