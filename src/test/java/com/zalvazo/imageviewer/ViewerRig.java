package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Opens the viewer as MainActivity and the system do, and plays the device: frames, touches, menu taps. */
final class ViewerRig {
	static final int BROWN = 0xFF806040;
	final File root, album;
	ActivityController<ImageDetailActivity> controller;
	ImageDetailActivity a;

	ViewerRig(File root) {
		this.root = root;
		album = new File(root, "DCIM/Camera");
		Host.setUp(root);
		Host.grantStorage();
	}

	/** A JPEG in the album: a colour with a white diagonal from the top left. */
	File jpeg(String name, int w, int h, int color, String taken) throws IOException {
		return Host.writeJpeg(new File(album, name), w, h, color, 0, taken);
	}

	/** The intent of MainActivity's grid click on position of the album sorted by name. */
	Intent grid(int position) {
		String x = "com.zalvazo.aa_image_viewer.";
		return new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra(x + "MESSAGE", position)
				.putExtra(x + "SELECTION", MediaStore.Images.Media.BUCKET_ID + " = '" + album.getPath().toLowerCase().hashCode() + "'")
				.putExtra(x + "ORDER", MediaStore.Images.Media.DISPLAY_NAME + " ASC").putExtra(x + "CellSize", 104)
				.putExtra(x + "CellSizeL", 158).putExtra(x + "CellSizeS", 78).putExtra(x + "SDSize", 318);
	}

	ImageDetailActivity open(Intent intent) {
		controller = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup();
		a = controller.get();
		settle();
		return a;
	}

	ImageDetailActivity restart() {
		controller.pause().stop().destroy();
		return open(controller.getIntent());
	}

	/** Draws frames (which run the pager's scroll, the zoom animation and flings) and waits for the tasks. */
	void settle() {
		View decor = a.getWindow().getDecorView();
		for (int i = 0; i < 6; i++) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			shot(decor);
			Host.settle();
		}
	}

	void menu(int id) {
		tapMenu(id);
		settle();
	}

	void tapMenu(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = ((Toolbar) a.findViewById(R.id.detail_toolbar)).getMenu().findItem(id);
		if (!item.isVisible() || !item.isEnabled())
			throw new AssertionError(item.getTitle() + " cannot be tapped");
		a.onOptionsItemSelected(item);
	}

	String title() {
		return String.valueOf(a.getSupportActionBar().getTitle());
	}

	static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The shown pixel at (x, y) of the current page. */
	int pixel(int x, int y) {
		return shot(a.currentView).getPixel(x, y);
	}

	static boolean near(int c1, int c2) {
		return Math.abs(Color.red(c1) - Color.red(c2)) < 12 && Math.abs(Color.green(c1) - Color.green(c2)) < 12
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) < 12;
	}

	static void touch(View v, long down, long at, int action, int n, float... xy) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			c[i].pressure = c[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(down, at, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 1, x, y);
		touch(v, t, t + 30, MotionEvent.ACTION_UP, 1, x, y);
	}

	/** A double tap at (x, y) keeps there the point of the picture that was under the finger. */
	void doubleTapKeepsPoint(ZoomView v, float x, float y) {
		float scale = v.scale, px = (x - (float) ReflectionHelpers.getField(v, "panX")) / scale,
				py = (y - (float) ReflectionHelpers.getField(v, "panY")) / scale;
		doubleTap(v, x, y);
		settle();
		assertNotEquals(scale, v.scale, 0.01f);
		assertEquals(px, (x - (float) ReflectionHelpers.getField(v, "panX")) / v.scale, 1);
		assertEquals(py, (y - (float) ReflectionHelpers.getField(v, "panY")) / v.scale, 1);
	}

	static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		tap(v, x, y);
		touch(v, t + 100, t + 100, MotionEvent.ACTION_DOWN, 1, x, y);
		touch(v, t + 100, t + 130, MotionEvent.ACTION_UP, 1, x, y);
	}

	/** One finger dragged from x1 to x2 across the middle. */
	static void drag(View v, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 1, x1, 200);
		for (int i = 1; i <= 10; i++)
			touch(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, 1, x1 + (x2 - x1) * i / 10, 200);
		touch(v, t, t + 110, MotionEvent.ACTION_UP, 1, x2, 200);
	}

	/** Two fingers about (cx, cy) moved from d1 to d2 apart from the centre. */
	static void pinch(View v, float cx, float cy, float d1, float d2) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 1, cx - d1, cy);
		for (int i = 0; i <= 11; i++) {
			float d = d1 + (d2 - d1) * Math.min(i, 10) / 10;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
					: i == 11 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : MotionEvent.ACTION_MOVE;
			touch(v, t, t + 20 * i, action, 2, cx - d, cy, cx + d, cy);
		}
		touch(v, t, t + 240, MotionEvent.ACTION_UP, 1, cx - d2, cy);
	}
}
