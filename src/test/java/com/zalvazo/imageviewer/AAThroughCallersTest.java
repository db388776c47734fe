/*
 * Builds the real album and image screens over a temporary storage root holding one camera JPEG
 * tagged to turn a quarter clockwise, and checks their thumbnails. clickFirst moves from screen to
 * screen through the Intent each click records. assertRotatedSquare samples three points of a cell
 * to prove its size and turn. The fast-mode test deletes the cache between two visits.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The album and image thumbnails, each made through AA by the app's own tasks. */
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
		// White fills x 0 to 199 and y 0 to 149, the top-left quarter.
		new Canvas(b).drawRect(0, 0, 200, 150, white);
		File f = new File(storage.getRoot(), "DCIM/Camera/p.jpg");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The picture is saved unturned; only the EXIF tag written afterwards asks for the
			// turn.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	private static <T extends Activity> T clickFirst(Activity from, Class<T> next) {
		GridView grid = (GridView) from.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Robolectric records the started Intent instead of starting the activity, so the next
		// screen is built from it here.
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
		// JPEG shifts colours slightly. With each channel's low four bits ORed in, the pixel
		// equals white when every channel is 240 or more.
		assertEquals(Color.WHITE, t.getPixel(size * 3 / 4, size / 4) | 0x0f0f0f);
		// Keeping alpha and the high nibbles and setting red's low four, this passes when red is
		// 240 or more and green and blue are under 16.
		assertEquals(Color.RED, t.getPixel(size / 4, size / 4) & 0xfff0f0f0 | 0x0f0000);
		assertEquals(Color.RED, t.getPixel(size * 3 / 4, size * 3 / 4) & 0xfff0f0f0 | 0x0f0000);
	}

	@Test
	public void albumThumbnailIsRotatedCell() {
		StartActivity a = albums();
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		assertRotatedSquare((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1), StartActivity.cellSize);
	}

	@Test
	public void imageThumbnailIsRotatedCell() {
		MainActivity m = clickFirst(albums(), MainActivity.class);
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		assertRotatedSquare((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1), MainActivity.cellSizeLarge);
	}

	/**
	 * Fast mode: the thumbnail is turned once, read from the album screen's cache files, and with
	 * none (nor an EXIF thumbnail) through the full load; so is the full load at one column that
	 * replaces a thumbnail held in memory.
	 */
	@Test
	public void fastModeThumbnailIsRotatedCell() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ListOptions", 0).edit().putBoolean("FastModeM", true).commit();
		StartActivity a = albums();
		MainActivity m = null;
		for (int i = 0; i < 2; i++) {
			m = clickFirst(a, MainActivity.class);
			ImageView cell = (ImageView) ((GridView) m.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.Pic1);
			// Fast mode's thumbnail is held to being square and turned at whatever width it has.
			assertRotatedSquare(cell, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
			// With the cache files gone, the second pass has to make its thumbnail without them.
			clearCache();
		}
		ImageGridTest.click(m, R.id.menu_m_grid);
		// Picks the first item of the dialog that the grid menu opens.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.settle();
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		Bitmap t = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1)).getDrawable()).getBitmap();
		// The turned picture is portrait, 300 wide by 400 high, so this load must be taller than
		// wide.
		assertTrue(t.getWidth() + "x" + t.getHeight(), t.getHeight() > t.getWidth());
	}

	private static void clearCache() {
		// Only direct files go; File.delete leaves a non-empty subdirectory in place.
		for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles())
			f.delete();
	}
}
