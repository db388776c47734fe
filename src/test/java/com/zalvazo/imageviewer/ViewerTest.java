/*
 * Drives the image detail viewer end to end under Robolectric with native graphics, using real
 * JPEGs written into a temporary camera album. Each test builds a fresh ViewerRig on its own
 * folder and opens the viewer with the intent the grid would send. It then acts through touches,
 * menu taps and widget calls, and checks the activity's fields and the drawn pixels. After each
 * action, rig.settle() or an explicit looper idle must run before anything is checked, because
 * decodes, renders and animations only finish as frames are drawn and background tasks are waited
 * for. Several checks read private view fields by reflection, so renaming those fields breaks the
 * tests.
 */
package com.zalvazo.imageviewer;

import static com.zalvazo.imageviewer.ViewerRig.BROWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The viewer: show and page, zoom, rendering mode and panels, edits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	ViewerRig rig;

	@Before
	public void setUp() {
		// The rig sets up storage on this test's own empty folder and grants the storage
		// permission, so no album carries over from one test to the next.
		rig = new ViewerRig(storage.getRoot());
	}

	@Test
	public void tappedImageShowsThumbnailThenRenderAndSwipeShowsTheNext() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		// grid(1) opens position 1 of the album sorted by name, which is b.jpg: a blue portrait.
		rig.jpeg("b.jpg", 480, 640, Color.BLUE, null);
		// c's EXIF says mirror and turn a quarter: it shows as a portrait
		Host.writeJpeg(new File(rig.album, "c.jpg"), 640, 480, Color.GREEN, ExifInterface.ORIENTATION_TRANSVERSE, null);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Background tasks are collected here instead of being run. The loop below runs them one
		// at a time, idling the main thread after each, so the screen can be checked between them.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ImageDetailActivity a = rig.open(rig.grid(1));
		Boolean thumbnailFirst = null;
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			// Only the first moment a bitmap appears is recorded. At that point there must be no
			// render cache yet, and the thumbnail must already show b's blue, before the full
			// render replaces it.
			if (thumbnailFirst == null && a.currentView.bitmap != null)
				thumbnailFirst = !a.currentView.useCache && ViewerRig.near(Color.BLUE, rig.pixel(60, 300));
		}
		// The override is cleared here, so later steps go back to the normal pool and
		// rig.settle().
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertTrue(thumbnailFirst);
		assertTrue(a.currentView.useCache);
		assertTrue(ViewerRig.near(Color.BLUE, rig.pixel(60, 300)));
		assertEquals("b.jpg", rig.title());

		// A drag from x 300 to x 20 across the pager is a leftward swipe to the next page, c.jpg
		// at index 2.
		ViewerRig.drag(a.findViewById(R.id.pager), 300, 20);
		rig.settle();
		assertEquals("c.jpg", rig.title());
		assertEquals(2, a.currentView.pageIndex);
		assertEquals(90, a.currentView.rotation);
		assertTrue(a.currentView.useCache);
		assertTrue(ViewerRig.near(Color.GREEN, rig.pixel(60, 300)));

		// after the swipe the controls over the pages still take the taps
		Bitmap standard = ViewerRig.shot(a.currentView);
		ViewerRig.tap(a.currentView, 160, 235);
		// The tap on the page brings up the panels (see panelsShowAndHideFromTheMenu). The clock
		// is moved on 400 ms so that anything posted with a delay has run before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		rig.settle();
		// tapOnScreen routes the touch through the window. The radio button therefore only becomes
		// checked if no view laid over it takes the touch.
		tapOnScreen(a.findViewById(R.id.render_sharp));
		rig.settle();
		assertTrue(((RadioButton) a.findViewById(R.id.render_sharp)).isChecked());
		assertFalse(ViewerRig.shot(a.currentView).sameAs(standard));
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.detail_toolbar);
		// Every image button in the toolbar is tapped. The test does not pick out which one closes
		// the viewer; it only requires the activity to be finishing afterwards.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				tapOnScreen(toolbar.getChildAt(i));
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingBeforeTheDecodedPageArrivesEndsQuietly() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		rig.jpeg("b.jpg", 640, 480, Color.BLUE, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1, false);
		// Moving the pager without animation reports no scroll state, so the idle state that ends
		// a swipe is reported by hand.
		a.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Only the background pool is waited for. The main looper is not idled, so the decoded
		// result is still queued on the main thread when the activity is destroyed.
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			Thread.sleep(10);
		rig.controller.destroy();
		// This delivers the late result to an already destroyed activity. The test passes only if
		// nothing throws and no instance stays registered.
		Host.settle();
		assertNull(ImageDetailActivity.activeInstance);
	}

	/** A finger on the middle of the view, as the window hands it down from the top. */
	private void tapOnScreen(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The tap is sent to the decor view at the centre of v in window coordinates. The window's
		// own hit-testing then decides which view receives it, unlike performClick.
		ViewerRig.tap(rig.a.getWindow().getDecorView(), at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenPageTransitionIsKept() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		rig.open(rig.grid(0));
		rig.menu(R.id.menu_ShowTransitions);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers five transitions, and item 1 must install the slide transformer.
		assertEquals(5, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertTrue(transformer() instanceof ImageDetailActivity.SlidePageTransformer);
		// The restarted activity is a new instance built from the same intent, so it must read the
		// choice back.
		rig.restart();
		assertTrue(transformer() instanceof ImageDetailActivity.SlidePageTransformer);
	}

	private Object transformer() {
		// ViewPager keeps its transformer in this private field.
		return ReflectionHelpers.getField(rig.a.findViewById(R.id.pager), "mPageTransformer");
	}

	@Test
	public void doubleTapZoomsOneToOneAndBackWhilePinchAndPanStayInside() throws Exception {
		// The comparison source is decoded from the written file, so it carries the JPEG's
		// compression rather than the pure colour that was drawn.
		Bitmap source = BitmapFactory.decodeFile(rig.jpeg("a.jpg", 640, 480, BROWN, null).getPath());
		ZoomView v = rig.open(rig.grid(0)).currentView;
		rig.doubleTapKeepsPoint(v, 100, 235);
		assertEquals(2f, v.scale, 0.001f); // 640 source pixels in the 320 pixels of the view
		assertRendersVisiblePart(v, source);
		ViewerRig.drag(v, 300, 0);
		rig.settle();
		assertRendersVisiblePart(v, source);
		ViewerRig.doubleTap(v, 160, 235);
		rig.settle();
		assertEquals(1f, v.scale, 0);
		assertRendersVisiblePart(v, source);
		// At scale 1 the 640x480 picture is 320 wide and 240 tall on screen, so y 400 lies outside
		// it and the pixel there must be fully transparent.
		assertEquals(0, Color.alpha(rig.pixel(60, 400)));

		// The fingers start 80 apart and end 280 apart, which zooms in. The result must be above
		// 1.2 and capped at maxScale.
		ViewerRig.pinch(v, 160, 235, 40, 140);
		rig.settle();
		float pinched = v.scale;
		assertTrue(pinched > 1.2f && pinched <= v.maxScale);
		assertRendersVisiblePart(v, source);
		ViewerRig.drag(v, 20, 310);
		rig.settle();
		assertRendersVisiblePart(v, source);
		// The fingers close from 300 apart to 10 apart, far past scale 1. The scale must stop at 1
		// or above and end below the zoomed value.
		ViewerRig.pinch(v, 160, 235, 150, 5);
		rig.settle();
		assertTrue(v.scale >= 1 && v.scale < pinched);
		assertRendersVisiblePart(v, source);
	}

	/** Each shown pixel is the source pixel under it (the line's edges aside), from a render made for this stop. */
	private void assertRendersVisiblePart(ZoomView v, Bitmap source) {
		assertInside(v);
		float panX = ReflectionHelpers.getField(v, "panX"), panY = ReflectionHelpers.getField(v, "panY");
		assertTrue(v.useCache);
		// The render must start at the column where the view's left edge cuts the picture, which
		// is -panX truncated. For example, a pan of -319.6 gives 319.
		assertEquals((int) -panX, AA.cropX);
		// k is the number of source pixels per screen pixel. For a screen point, (x - panX) * k
		// gives the source column and (y - panY) * k gives the source row.
		float k = v.displayWidth / (v.bitmapWidth * v.scale);
		Bitmap shown = ViewerRig.shot(v);
		int diff = 0, n = 0;
		// The view is sampled every 10 screen pixels, starting at 5. Rows that map outside the
		// source are skipped because no picture is drawn there.
		for (int x = 5; x < 320; x += 10)
			for (int y = 5; y < 470; y += 10) {
				int sy = (int) ((y - panY) * k);
				if (sy >= 0 && sy < source.getHeight()) {
					// Only green is compared. The brown background has green 0x60 and the white
					// line has 0xFF, so a misplaced line shows up plainly in this channel.
					diff += Math.abs(Color.green(source.getPixel((int) ((x - panX) * k), sy)) - Color.green(shown.getPixel(x, y)));
					n++;
				}
			}
		// The mean uses integer division. It allows for the few samples that land on the line's
		// blended edges.
		assertTrue("mean difference " + diff / n, diff / n < 3);
	}

	private void assertInside(ZoomView v) {
		float panX = ReflectionHelpers.getField(v, "panX"), panY = ReflectionHelpers.getField(v, "panY");
		// Horizontally the picture must cover the whole view: its left edge at or left of 0, its
		// right edge at or past the view's right. One pixel of slack allows for rounding.
		assertTrue("pan x " + panX, panX <= 0 && panX + v.bitmapWidth * v.scale >= v.viewWidth - 1);
		// The vertical bound is checked only when the picture is at least as tall as the view.
		if (v.bitmapHeight * v.scale >= v.viewHeight)
			assertTrue("pan y " + panY, panY <= 0 && panY + v.bitmapHeight * v.scale >= v.viewHeight - 1);
	}

	@Test
	public void renderingModeAndLinearLightChangeTheRenderAndAreKept() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		Bitmap standard = ViewerRig.shot(a.currentView);
		a.findViewById(R.id.render_sharp).performClick();
		rig.settle();
		Bitmap sharp = ViewerRig.shot(a.currentView);
		assertFalse(sharp.sameAs(standard));
		a.findViewById(R.id.render_natural).performClick();
		rig.settle();
		assertFalse(ViewerRig.shot(a.currentView).sameAs(standard));
		// One tap of this menu item toggles linear light; afterwards the flag must read false.
		rig.menu(R.id.menu_LinearColorSpace);
		assertFalse(ImageDetailActivity.linearColorSpace);
		Bitmap plain = ViewerRig.shot(a.currentView);
		assertFalse(plain.sameAs(sharp));

		a = rig.restart();
		assertTrue(((RadioButton) a.findViewById(R.id.render_natural)).isChecked());
		assertFalse(ImageDetailActivity.linearColorSpace);
		// After the restart, natural mode without linear light must redraw exactly the same pixels
		// as before.
		assertTrue(ViewerRig.shot(a.currentView).sameAs(plain));
	}

	@Test
	public void panelsShowAndHideFromTheMenu() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		assertEquals(View.GONE, a.renderModeLayout.getVisibility());
		ViewerRig.tap(a.currentView, 160, 235);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, a.renderModeLayout.getVisibility());
		assertEquals(View.GONE, a.seekbarLayout.getVisibility());
		rig.menu(R.id.menu_ShowEditControls);
		assertEquals(View.VISIBLE, a.seekbarLayout.getVisibility());
		// The rendering-mode item hides only its own panel and leaves the edit panel showing.
		rig.menu(R.id.menu_ShowRenderingMode);
		assertEquals(View.GONE, a.renderModeLayout.getVisibility());
		assertEquals(View.VISIBLE, a.seekbarLayout.getVisibility());
	}

	@Test
	public void slidersAutoLevelsAndWhiteBalanceChangeTheShownPixels() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		int base = rig.pixel(60, 300);
		assertTrue(ViewerRig.near(BROWN, base));
		for (SeekBar bar : new SeekBar[] { a.brightnessBar, a.contrastBar, a.saturationBar, a.temperatureBar }) {
			assertTrue(bar.isEnabled());
			// Setting 50 must give back the exact base pixel. This makes 50 each bar's neutral
			// value, and it resets each bar before the next one is tried.
			bar.setProgress(80);
			assertFalse(ViewerRig.near(base, rig.pixel(60, 300)));
			bar.setProgress(50);
			assertEquals(base, rig.pixel(60, 300));
		}
		rig.menu(R.id.menu_DNormalize);
		int normalized = rig.pixel(60, 300);
		assertFalse(ViewerRig.near(base, normalized));
		rig.menu(R.id.menu_WhiteBalance);
		// White balance is compared against the normalized pixel, so it must change the picture on
		// top of auto levels.
		assertFalse(ViewerRig.near(normalized, rig.pixel(60, 300)));
	}
}
