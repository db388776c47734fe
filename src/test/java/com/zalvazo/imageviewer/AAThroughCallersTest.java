package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Thumbnails, the viewer's render and a saved edit, each made through AA by the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AAThroughCallersTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/** A 400x300 red camera picture whose top-left quarter is white, tagged EXIF "rotate 90". */
	@Before
	public void setUp() throws Exception {
		Host.setUp(storage.getRoot());
		Host.grantStorage();
		RuntimeEnvironment.getApplication().getSharedPreferences("ListOptions", 0).edit().putBoolean("THD", true).commit();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		new Canvas(b).drawRect(0, 0, 200, 150, white);
		File f = new File(storage.getRoot(), "DCIM/Camera/p.jpg");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	private static <T extends Activity> T clickFirst(Activity from, Class<T> next) {
		GridView grid = (GridView) from.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(next, intent).setup().get();
		Host.settle();
		return activity;
	}

	private static StartActivity albums() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		Host.settle();
		return a;
	}

	/** Turned a quarter clockwise, the white quarter sits top right of the square thumbnail. */
	private static void assertRotatedSquare(ImageView view, int size) {
		Bitmap t = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(size + "x" + size, t.getWidth() + "x" + t.getHeight());
		assertEquals(Color.WHITE, t.getPixel(size * 3 / 4, size / 4) | 0x0f0f0f);
		assertEquals(Color.RED, t.getPixel(size / 4, size / 4) & 0xfff0f0f0 | 0x0f0000);
		assertEquals(Color.RED, t.getPixel(size * 3 / 4, size * 3 / 4) & 0xfff0f0f0 | 0x0f0000);
	}

	@Test
	public void albumThumbnailIsRotatedCell() {
		StartActivity a = albums();
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		assertRotatedSquare((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1), StartActivity.imageWidth);
	}

	@Test
	public void imageThumbnailIsRotatedCell() {
		MainActivity m = clickFirst(albums(), MainActivity.class);
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		assertRotatedSquare((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1), MainActivity.cellSizeLarge);
	}

	private static ImageDetailActivity viewer() {
		return clickFirst(clickFirst(albums(), MainActivity.class), ImageDetailActivity.class);
	}

	/** The screen-sized render lands in cachedBitmap3, and the ZoomView draws it, turned upright. */
	@Test
	public void viewerRendersIntoCachedBitmap3() {
		ZoomView v = viewer().currentView;
		assertTrue(v.useCache);
		assertEquals((int) v.viewWidth * (int) v.contentHeight, AA.zoomResultSum);
		Bitmap screen = Bitmap.createBitmap((int) v.viewWidth, (int) v.viewHeight, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		int w = (int) v.contentWidth, h = (int) v.contentHeight, top = ((int) v.viewHeight - h) / 2;
		assertEquals(Color.WHITE, screen.getPixel(w * 3 / 4, top + h / 4) | 0x0f0f0f);
		assertEquals(Color.RED, screen.getPixel(w / 4, top + h / 4) & 0xfff0f0f0 | 0x0f0000);
	}

	/** Brightness slider to the right, then Save: the new JPEG's red is lifted by the slider's 51. */
	@Test
	public void savedJpegShowsTheEdit() throws Exception {
		ImageDetailActivity d = viewer();
		d.brightnessBar.setProgress(60);
		shadowOf(d).clickMenuItem(R.id.menu_save);
		Host.settle();
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AAIVSaved").listFiles();
		assertEquals(1, saved.length);
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		int p = b.getPixel(b.getWidth() * 3 / 4, b.getHeight() * 3 / 4);
		assertEquals(255, Color.red(p));
		assertEquals(51, Color.green(p), 4);
	}
}
