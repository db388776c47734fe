/*
 * Tests the album screen's toolbar menu and its search view under Robolectric with native
 * graphics, against JPEGs that the shared base writes into a temporary folder. Each test starts
 * StartActivity through the base, picks a menu item, then answers the dialog or system picker it
 * opens. It then checks the grid, the cache directory, the "ListOptions" preferences or the next
 * started intent. Host.settle follows each step so queued work has finished before any assertion,
 * and Host.Volumes and Searchables are installed as shadows for every test in the class.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;
import com.zalvazo.imageviewer.host.Searchables;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The album screen: the toolbar menu and the search view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.Volumes.class, Searchables.class })
public class AlbumMenuTest extends AlbumTestBase {

	// A second temporary folder, apart from the base's storage; only the SD card test uses it,
	// registering it as a removable volume.
	@Rule
	public TemporaryFolder sdCard = new TemporaryFolder();

	// The grid opens with three columns, and the grid-size dialog's item at index 2 gives four. A
	// two-finger spread then brings the grid back to three, so spreading gives bigger cells.
	@Test
	public void gridSizeDialogAndPinchChangeColumnCount() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		StartActivity activity = start(null);
		GridView grid = grid(activity);
		assertEquals(3, grid.getNumColumns());

		menu(activity, R.id.menu_grid);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.settle();
		assertEquals(4, grid.getNumColumns());

		// two fingers spread apart: bigger cells, one column less
		touch(grid, MotionEvent.ACTION_DOWN, 100);
		// 1 << 8 puts pointer index 1 into the action's pointer-index bits
		// (ACTION_POINTER_INDEX_SHIFT is 8), so this is the second finger landing at x 700 while
		// the first stays at 100.
		touch(grid, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 700);
		// Across these moves the fingers go from 600 px apart to 640 and then 680, which is the
		// spread the grid reacts to.
		touch(grid, MotionEvent.ACTION_MOVE, 80, 720);
		touch(grid, MotionEvent.ACTION_MOVE, 60, 740);
		touch(grid, MotionEvent.ACTION_POINTER_UP | 1 << 8, 60, 740);
		touch(grid, MotionEvent.ACTION_UP, 60);
		// A second of main-looper time lets the release animation run before its end is forced
		// below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Robolectric runs the release animation without the parent's draw that, on a phone, ends it
		// by calling onAnimationEnd; that call is made here
		((ZoomGrid) grid).onAnimationEnd();
		assertEquals(3, grid.getNumColumns());
	}

	// Builds one pointer per x value, all at y 100, with ids 0 and 1, so at most two x values can
	// be passed. It then dispatches the event and advances the main looper 50 ms, so consecutive
	// events reach the grid spaced in time.
	private static void touch(View view, int action, float... xs) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, new int[] { 0, 1 }, coords, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	// HD is switched on before any picture exists, and the restart then makes the new activity
	// build thumbnails for the image written in between. The menu item must still be checked. The
	// cache must hold three files, "1" plus each suffix, whose widths are cellSizeLarge, cellSize
	// and cellSizeSmall in that order.
	@Test
	public void hdToggleBuildsMultiSizeCacheThroughEngine() throws Exception {
		StartActivity activity = start(null);
		menu(activity, R.id.menu_hd);
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		activity = restart();

		assertTrue(toolbarMenu(activity).findItem(R.id.menu_hd).isChecked());
		int[] sizes = { StartActivity.cellSizeLarge, StartActivity.cellSize, StartActivity.cellSizeSmall };
		String[] names = { "-XLT.img", "-LDT.img", "-SMT.img" };
		for (int i = 0; i < 3; i++) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Only the header is decoded, so outWidth is filled in without loading the pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(new File(activity.getCacheDir(), "1" + names[i]).getPath(), bounds);
			assertEquals(sizes[i], bounds.outWidth);
		}
	}

	// The grid background starts white and turns black after the light theme item. The custom
	// theme dialog offers 18 swatches, and the one at position 3 is drawn in #1E88E5. After a
	// restart the chosen theme still applies: black grid, #1E88E5 toolbar and #1565C0 status bar.
	@Test
	public void lightAndCustomThemeRecreateWithNewColoursAndKeepThem() throws Exception {
		StartActivity activity = start(null);
		assertEquals(Color.WHITE, ((ColorDrawable) grid(activity).getBackground()).getColor());
		menu(activity, R.id.menu_light_theme);
		// The theme item recreates the activity, so the controller now holds a new instance and
		// the old reference must be replaced.
		assertNotSame(activity, controller.get());
		activity = controller.get();
		assertEquals(Color.BLACK, ((ColorDrawable) grid(activity).getBackground()).getColor());

		menu(activity, R.id.menu_custom_theme);
		GridView swatches = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(18, swatches.getCount());
		View swatch = swatches.getAdapter().getView(3, null, swatches);
		assertEquals(Color.parseColor("#1E88E5"), ((TextView) swatch.findViewById(android.R.id.text1)).getCurrentTextColor());
		swatches.performItemClick(swatch, 3, 3);
		Host.settle();

		// Restarting proves the colours were stored, not only applied to the running instance.
		activity = restart();
		assertEquals(Color.BLACK, ((ColorDrawable) grid(activity).getBackground()).getColor());
		assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) activity.findViewById(R.id.my_toolbar).getBackground()).getColor());
		assertEquals(Color.parseColor("#1565C0"), activity.getWindow().getStatusBarColor());
	}

	// Camera and Trips are excluded through the preference before the first start, so only Zoo
	// shows. The excluded-folders dialog lists those two names in order, and checking index 1
	// (Trips) and pressing OK brings Trips back beside Zoo.
	@Test
	public void excludedFoldersListsExcludedAlbumsAndRestoresChecked() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		jpeg("Pictures/Trips/b.jpg", Color.GREEN);
		jpeg("Pictures/Zoo/c.jpg", Color.BLUE);
		String excluded = "";
		for (String album : new String[] { "DCIM/Camera", "Pictures/Trips" })
			excluded += "and bucket_id <> '" + new File(root, album).getPath().toLowerCase().hashCode() + "' ";
		// commit writes synchronously, so the value is in place before start makes the first album
		// query.
		RuntimeEnvironment.getApplication().getSharedPreferences("ListOptions", 0).edit().putString("ExcludedFolders", excluded).commit();
		StartActivity activity = start(null);
		assertEquals(Arrays.asList("Zoo"), texts(grid(activity), R.id.T1));

		menu(activity, R.id.menu_excluded_folders);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(Arrays.asList("Camera", "Trips"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
		list.setItemChecked(1, true);
		ok(dialog);
		assertEquals(Arrays.asList("Trips", "Zoo"), texts(grid(activity), R.id.T1));
	}

	// Two albums give eight cache entries. Deleting a.jpg leaves only the other album in the
	// store, and compacting must cut the entries to five. Each survivor must be the tmp directory
	// or start with that album's id and a dash.
	@Test
	public void compactCacheDeletesCacheFilesOfImagesGoneFromStore() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		jpeg("Pictures/Trips/b.jpg", Color.GREEN);
		StartActivity activity = start(null);
		assertEquals(8, activity.getCacheDir().list().length);
		Cursor albums = activity.adapter.getCursor();
		albums.moveToPosition(1);
		// The album cursor's _id plus "-" is the prefix of that album's cache files.
		String kept = albums.getString(albums.getColumnIndex("_id")) + "-";
		new File(root, "DCIM/Camera/a.jpg").delete();
		assertTrue(new File(activity.getCacheDir(), "tmp").mkdir());

		// The task waits behind another while the screen pauses and resumes.
		CountDownLatch busy = new CountDownLatch(1);
		// This task holds the serial executor until the latch is released, so the compaction is
		// queued behind it and is still pending across the pause and resume.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// Called directly rather than through menu(), so no Host.settle runs and the work is still
		// queued when the screen pauses.
		activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.menu_compactcache));
		controller.pause().resume();
		// The dialog opened for the compaction must still be showing after the pause and resume.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		busy.countDown();
		// Releasing the latch lets the blocker end, and settling then runs the queued compaction.
		Host.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(5, activity.getCacheDir().list().length);
		for (String name : activity.getCacheDir().list())
			assertTrue(name.startsWith(kept) || name.equals("tmp"));
	}

	// Goes into Pictures and makes a folder New, which the browser enters at once, as its root
	// label shows. It then goes up to Pictures and into Trips, and OK starts the image grid with
	// that path plus "/" as its Root extra. The grid shows Trips' one image.
	@Test
	public void browseFolderGoesUpIntoAndNewFolderThenOpensChosenFolder() throws Exception {
		jpeg("Pictures/Trips/c.jpg", Color.BLUE);
		StartActivity activity = start(null);
		menu(activity, R.id.menu_browsefolder);
		AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
		into(browser, "Pictures");
		browser.findViewById(R.id.btn_new_folder).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("New");
		ok(name);
		assertTrue(new File(root, "Pictures/New").isDirectory());
		assertEquals(new File(root, "Pictures/New").getPath(), ((TextView) browser.findViewById(R.id.txt_root)).getText().toString());
		browser.findViewById(R.id.btn_up).performClick();
		into(browser, "Trips");
		ok(browser);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(root, "Pictures/Trips").getPath() + "/", intent.getStringExtra("Root"));
		assertEquals(1, grid(open(intent)).getCount());
	}

	// The tree picker request uses code 41. Answering it with the Trips tree starts MainActivity,
	// which lists both of the tree's images.
	@Test
	public void browseWithTreePickerOpensTreeImages() throws Exception {
		jpeg("Pictures/Trips/c.jpg", Color.BLUE);
		jpeg("Pictures/Trips/d.jpg", Color.BLUE);
		StartActivity activity = start(null);
		menu(activity, R.id.menu_browsefolder_SAF);
		answer(activity, 41, tree("primary:Pictures/Trips"));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, grid(open(intent)).getCount());
	}

	// With a removable volume added before the start, the SD card item is visible. Picking the
	// primary volume's root yields the error toast, and the explanation dialog is shown again,
	// which is why OK is pressed a second time. Picking the volume's own root (its name plus ":")
	// stores that URI string under SDRoot.
	@Test
	public void setSdCardAcceptsOnlyRemovableVolumeRootAndStoresIt() throws Exception {
		File sd = Host.addRemovableVolume(sdCard.getRoot());
		StartActivity activity = start(null);
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_set_sdcard).isVisible());
		menu(activity, R.id.menu_set_sdcard);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		answer(activity, 43, tree("primary:"));
		assertEquals("Wrong selection: not SD Card root", ShadowToast.getTextOfLatestToast());

		ok(ShadowAlertDialog.getLatestAlertDialog());
		Uri sdRoot = tree(sd.getName() + ":");
		answer(activity, 43, sdRoot);
		assertEquals(sdRoot.toString(), activity.getSharedPreferences("ListOptions", 0).getString("SDRoot", null));
	}

	@Test
	public void aboutShowsVersionDialog() throws Exception {
		StartActivity activity = start(null);
		menu(activity, R.id.menu_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The about dialog's message must contain the version text "0.9533".
		assertTrue(shadowOf(dialog).getMessage().toString().contains("0.9533"));
	}

	// Submitting "sun" in the expanded search view starts an ACTION_SEARCH intent carrying the
	// query. The grid opened from it lists sunset.jpg and sunrise.jpg, drawn from two albums, but
	// not beach.jpg.
	@Test
	public void searchQueryReachesImageGridAsSearch() throws Exception {
		jpeg("DCIM/Camera/sunset.jpg", Color.RED);
		jpeg("DCIM/Camera/beach.jpg", Color.GREEN);
		jpeg("Pictures/Trips/sunrise.jpg", Color.BLUE);
		StartActivity activity = start(null);
		MenuItem search = toolbarMenu(activity).findItem(R.id.search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("sun", true);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals("sun", intent.getStringExtra(SearchManager.QUERY));
		assertEquals(2, grid(open(intent)).getCount());
	}
}
