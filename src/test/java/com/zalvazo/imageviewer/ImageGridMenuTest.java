/*
 * Tests the image grid's menu in MainActivity under Robolectric, using setup and driving helpers
 * imported from ImageGridTest. The menu paths covered are the grid-size dialog and a pinch, both
 * changing the column count; "set SD card", which hands over to GrantPermission; and the up
 * button. Before each test, storage is prepared and MainActivity is opened on an album intent.
 * Host.Volumes is installed as a shadow for the whole class.
 */
package com.zalvazo.imageviewer;

import static com.zalvazo.imageviewer.ImageGridTest.albumIntent;
import static com.zalvazo.imageviewer.ImageGridTest.click;
import static com.zalvazo.imageviewer.ImageGridTest.grid;
import static com.zalvazo.imageviewer.ImageGridTest.open;
import static com.zalvazo.imageviewer.ImageGridTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.IActivityClientController;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.ExternalStorageDocuments;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The image grid's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Volumes.class)
public class ImageGridMenuTest {

	/**
	 * storage backs the pictures, and sdCard becomes a removable volume only in the SD card test.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder(), sdCard = new TemporaryFolder();

	MainActivity main;

	@Before
	public void setUp() throws Exception {
		ImageGridTest.setUpStorage(storage.getRoot());
		main = open(albumIntent(Intent.ACTION_MAIN));
	}

	/**
	 * The grid shows a fixed offset plus the static columnCount. The offset is measured first:
	 * with 5 columns shown and columnCount 2 it is 3. Picking item 3 then sets columnCount to 3
	 * and the grid to offset plus 3.
	 */
	@Test
	public void gridSizeDialogSetsColumns() {
		int base = grid(main).getNumColumns() - MainActivity.columnCount;
		click(main, R.id.menu_m_grid);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Host.settle();
		assertEquals(base + 3, grid(main).getNumColumns());
		assertEquals(3, MainActivity.columnCount);
	}

	@Test
	public void pinchAddsColumn() {
		GridView grid = grid(main);
		int columns = grid.getNumColumns();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The second pointer needs its own id; the first keeps the default id 0.
		ids[1].id = 1;
		// Two fingers come down 300 x 400 px apart, close to half that and lift.
		int move = MotionEvent.ACTION_MOVE, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, move, move, move, move, move, move,
				move, move, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP };
		long t = SystemClock.uptimeMillis();
		for (int e = 0; e < actions.length; e++) {
			// step stays 0 for the two down events, rises from 1 to 8 over the eight moves and
			// stays 8 for both lift events.
			int step = Math.min(Math.max(e - 1, 0), 8);
			for (int i = 0; i < 2; i++) {
				// (2 * i - 1) is -1 for the first finger and +1 for the second, placing them
				// symmetrically about (160, 210). At step 8 they are 156 by 208 px apart instead
				// of 300 by 400.
				at[i].x = 160 + (2 * i - 1) * (150 - 9 * step);
				at[i].y = 210 + (2 * i - 1) * (200 - 12 * step);
			}
			// Only the first and last events carry a single pointer, the first finger alone going
			// down and coming up.
			int pointers = e == 0 || e == actions.length - 1 ? 1 : 2;
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * e, actions[e], pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Pinching in adds one column.
		assertEquals(columns + 1, grid.getNumColumns());
	}

	/**
	 * Without a removable volume, GrantPermission finishes at once, shows no dialog and stores
	 * nothing. With one added, OK on its dialog starts an ACTION_OPEN_DOCUMENT_TREE picker.
	 * Answering with the volume's root stores that URI under SDRoot and finishes the activity.
	 */
	@Test
	public void setSdCardEndsWithoutACardAndStoresTheCardsRoot() throws Exception {
		assertTrue(grant().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(prefs().getString("SDRoot", null));

		File sd = Host.addRemovableVolume(sdCard.getRoot());
		GrantPermission grant = grant();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent pick = shadowOf(grant).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri root = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, sd.getName() + ":");
		shadowOf(grant).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(root));
		assertEquals(root.toString(), prefs().getString("SDRoot", null));
		assertTrue(grant.isFinishing());
	}

	/** The image grid's "set SD card": it starts GrantPermission. */
	private GrantPermission grant() {
		click(main, R.id.menu_set_sdcard);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GrantPermission.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started intents, so GrantPermission is built from the recorded
		// one.
		GrantPermission grant = Robolectric.buildActivity(GrantPermission.class, intent).setup().get();
		Host.settle();
		return grant;
	}

	/**
	 * Pressing home must make MainActivity navigate up with an intent for StartActivity.
	 */
	@Test
	public void upReturnsToAlbums() {
		// The system's side of Activity.navigateUpTo: it takes the up intent (and would bring that parent back).
		Intent[] up = new Intent[1];
		// The proxy stands in for the system's activity controller. For navigateUpTo it saves the
		// intent passed as the second argument and answers true; every other method name answers
		// false.
		IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy
				.newProxyInstance(IActivityClientController.class.getClassLoader(), new Class<?>[] { IActivityClientController.class },
						(proxy, method, args) -> method.getName().equals("navigateUpTo") && (up[0] = (Intent) args[1]) != null));
		try {
			assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		} finally {
			// The original controller is put back even if the assertion fails, so later code talks
			// to the real one.
			ActivityClient.setActivityClientController(system);
		}
		assertEquals(StartActivity.class.getName(), up[0].getComponent().getClassName());
	}
}
