/*
 * Tests ImageDetailActivity's menu actions and the intents that open it from outside, through
 * ViewerRig. The rig writes the album's JPEGs, opens the viewer, runs menu items, settles the
 * looper and samples pixels of the shown view. Colours are compared with ViewerRig.near against
 * white, BROWN or a pixel sampled after an edit. Pairs of white and non-white sample points follow
 * where parts of the picture land after rotation or zoom. setUp gives each test a new
 * TemporaryFolder and a new ViewerRig.
 */
package com.zalvazo.imageviewer;

import static com.zalvazo.imageviewer.ViewerRig.BROWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.ExternalStorageDocuments;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The viewer's actions: rotate, save, wallpaper, details, share, delete, slideshow, immersive, play; opened from outside. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActionsTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	ViewerRig rig;

	@Before
	public void setUp() {
		// A fresh rig for every test, rooted in that test's temporary folder.
		rig = new ViewerRig(storage.getRoot());
	}

	private boolean white(int x, int y) {
		// Samples the shown view at view coordinates and compares the pixel with white within
		// near's tolerance.
		return white(rig.pixel(x, y));
	}

	private static boolean white(int color) {
		return ViewerRig.near(Color.WHITE, color);
	}

	@Test
	public void rotateTurnsTheViewAndSaveWritesTheEditedJpegWithItsOrientation() throws Exception {
		// Before any rotation, (8, 123) is white and (312, 123) is not.
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		assertTrue(white(8, 123) && !white(312, 123));
		rig.menu(R.id.menu_rotate_left);
		// Rotation is kept in degrees within 0 to 359. Left from 0 gives 270, right gives 0 again
		// (the first pixel pair matches the start), and right once more gives 90.
		assertEquals(270, a.currentView.rotation);
		assertTrue(white(312, 29) && !white(8, 29));
		rig.menu(R.id.menu_rotate_right);
		assertTrue(white(8, 123) && !white(312, 123));
		rig.menu(R.id.menu_rotate_right);
		assertEquals(90, a.currentView.rotation);
		assertTrue(white(312, 29) && !white(8, 29));

		// Brightness 80 changes the shown colours. The edited pixel is sampled before saving so
		// that the file can be compared with it.
		a.brightnessBar.setProgress(80);
		int edited = rig.pixel(8, 29);
		rig.menu(R.id.menu_save);
		File[] saved = new File(rig.root, "Pictures/AAIVSaved").listFiles();
		// Saving writes exactly one file into Pictures/AAIVSaved and hands it to the media
		// scanner.
		assertEquals(1, saved.length);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		// The rotation is stored as EXIF orientation, while the pixels stay unturned and 640 wide.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
				new ExifInterface(saved[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(640, file.getWidth());
		// The saved pixels carry the brightness edit, while the file's centre stays white.
		assertTrue(ViewerRig.near(edited, file.getPixel(600, 50)));
		assertTrue(ViewerRig.near(Color.WHITE, file.getPixel(320, 240)));

		// upside down, zoomed and panned: the file turned back shows what the view shows
		rig.menu(R.id.menu_rotate_right);
		ViewerRig.doubleTap(a.currentView, 100, 235);
		rig.settle();
		ViewerRig.drag(a.currentView, 300, 0);
		rig.settle();
		Bitmap shown = ViewerRig.shot(a.currentView);
		// Removing the first save leaves the next one as the only file, so listFiles()[0] is the
		// new one.
		saved[0].delete();
		rig.menu(R.id.menu_save);
		File upsideDown = new File(rig.root, "Pictures/AAIVSaved").listFiles()[0];
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180,
				new ExifInterface(upsideDown.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		file = BitmapFactory.decodeFile(upsideDown.getPath());
		// At 180 degrees, view pixel (x, y) must match file pixel (width - 1 - x, height - 1 - y).
		// Samples are taken every 20 px across and every 40 px down.
		for (int x = 5; x < 320; x += 20)
			for (int y = 5; y < 470; y += 40)
				assertEquals(white(shown.getPixel(x, y)), white(file.getPixel(file.getWidth() - 1 - x, file.getHeight() - 1 - y)));
	}

	@Test
	public void setAsWallpaperHandsTheManagerTheEditedImage() throws Exception {
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		// The wallpaper must carry the same brightness edit as the view.
		a.brightnessBar.setProgress(80);
		int edited = rig.pixel(312, 123);
		rig.menu(R.id.menu_set_wp);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The handed bitmap is 470 high. Its right side carries the edit and its left side stays
		// white.
		assertEquals(470, wallpaper.getHeight());
		assertTrue(ViewerRig.near(edited, wallpaper.getPixel(wallpaper.getWidth() - 20, 20)));
		assertTrue(ViewerRig.near(Color.WHITE, wallpaper.getPixel(20, 20)));
		// Success is reported with the Txt_Done toast.
		assertEquals(a.getString(R.string.Txt_Done), ShadowToast.getTextOfLatestToast());

		// turned a quarter and zoomed: the screen's height, from the shown left edge to the image's right edge
		rig.menu(R.id.menu_rotate_right);
		ViewerRig.doubleTap(a.currentView, 100, 235);
		rig.settle();
		rig.menu(R.id.menu_set_wp);
		wallpaper = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(470, wallpaper.getHeight());
		assertEquals(480 - AA.cropX, wallpaper.getWidth());
	}

	@Test
	public void detailsShowTheExifValues() throws Exception {
		File f = rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ExifInterface exif = new ExifInterface(f.getPath());
		// Pairs of EXIF tag and value; the loop steps by 2.
		String[] tags = { ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05", ExifInterface.TAG_ORIENTATION, "6",
				ExifInterface.TAG_FLASH, "1", ExifInterface.TAG_ISO_SPEED_RATINGS, "200", ExifInterface.TAG_F_NUMBER, "2.8",
				ExifInterface.TAG_EXPOSURE_TIME, "0.01", ExifInterface.TAG_FOCAL_LENGTH, "43/10", ExifInterface.TAG_MAKE, "Acme",
				ExifInterface.TAG_MODEL, "Cam 1", ExifInterface.TAG_WHITE_BALANCE, "0" };
		for (int i = 0; i < tags.length; i += 2)
			exif.setAttribute(tags[i], tags[i + 1]);
		exif.saveAttributes();
		ImageDetailActivity a = rig.open(rig.grid(0));
		rig.menu(R.id.menu_details);
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
				.format(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime());
		int[] labels = { R.string.Exif_Date, R.string.Exif_Width, R.string.Exif_Height, R.string.Exif_Orientation, R.string.Exif_Flash,
				R.string.Exif_Aperture, R.string.Exif_Exposure, R.string.Exif_FocalLength, R.string.Exif_Make, R.string.Exif_Model,
				R.string.Exif_WhiteBalance, R.string.Exif_Size, R.string.Exif_Path };
		// The expected text shows converted values: orientation "6" appears as 90, focal length
		// "43/10" as "4.3 mm", exposure "0.01" as "0.01 (1/100)", and the size as f.length() /
		// 1048576 to two decimals in MB.
		String[] values = { date, "640", "480", "90", a.getString(R.string.Exif_FlashYes), "2.8", "0.01 (1/100)", "4.3 mm", "Acme",
				"Cam 1", a.getString(R.string.Exif_WhiteBalanceAuto), String.format("%.2f MB", f.length() / 1048576f), f.getPath() };
		for (int i = 0; i < labels.length; i++)
			assertTrue(message, message.contains(a.getString(labels[i]) + ": " + values[i]));
		// ISO is checked by its literal label, with no string resource.
		assertTrue(message, message.contains("ISO: 200"));
	}

	@Test
	public void shareSendsTheImage() throws Exception {
		File f = rig.jpeg("a.jpg", 160, 120, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		rig.menu(R.id.action_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps ACTION_SEND, which must grant read permission on its stream uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = a.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			// Opening the stream through the resolver must give back exactly the file's bytes.
			assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), in.readAllBytes()));
		}
	}

	@Test
	public void deleteAfterOkRemovesTheImageAndMovesOn() throws Exception {
		rig.jpeg("a.jpg", 160, 120, BROWN, null);
		File b = rig.jpeg("b.jpg", 160, 120, Color.BLUE, null);
		rig.jpeg("c.jpg", 160, 120, Color.GREEN, null);
		// Position 1 opens b.jpg, between a.jpg and c.jpg.
		ImageDetailActivity a = rig.open(rig.grid(1));
		// a file that the storage keeps (as an SD card does without its tree) stays, and so does its row
		AlbumTestBase.lock(b, true);
		// The finally block unlocks b even when the click throws.
		try {
			rig.menu(R.id.action_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			rig.settle();
		} finally {
			AlbumTestBase.lock(b, false);
		}
		// The first delete fails with this toast, and the viewer stays on b.jpg.
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		assertEquals("b.jpg", rig.title());

		rig.menu(R.id.action_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.Txt_DeleteImage), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rig.settle();
		// The second delete removes the file and its row. The pager shrinks to 2 pages and moves
		// on to c.jpg, shown green.
		assertFalse(b.exists());
		try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(2, c.getCount());
		}
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("c.jpg", rig.title());
		assertTrue(ViewerRig.near(Color.GREEN, rig.pixel(60, 300)));
	}

	@Test
	public void slideshowAdvancesEveryFiveSecondsUntilATouchOrTheEnd() throws Exception {
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" })
			rig.jpeg(name, 160, 120, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		rig.tapMenu(R.id.menu_slideshow);
		// Timing is measured from the moment the slideshow starts. At 4900 ms the pager is still
		// on page 0.
		long start = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(0, pager.getCurrentItem());
		for (int i = 1; i <= 2; i++) {
			// Each wait is computed from start, so each check lands 200 ms after the i-th 5-second
			// mark however long settle took. For example, i = 1 waits until start + 5200 and i = 2
			// until start + 10200.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 5000 * i + 200 - SystemClock.uptimeMillis()));
			assertEquals(i, pager.getCurrentItem());
			rig.settle();
			assertEquals(new String[] { "a.jpg", "b.jpg", "c.jpg" }[i], rig.title());
		}
		// Ten more seconds leave the pager on page 2, so the show stops at the last image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, pager.getCurrentItem());
		// The first drag keeps c.jpg on the last page; the reverse drag goes back to b.jpg.
		ViewerRig.drag(pager, 300, 20);
		rig.settle();
		assertEquals("c.jpg", rig.title());
		ViewerRig.drag(pager, 20, 300);
		rig.settle();
		assertEquals("b.jpg", rig.title());

		rig.tapMenu(R.id.menu_slideshow);
		// The slideshow starts again from page 1, and a tap stops it, so 10 seconds later the
		// pager is still on page 1.
		ViewerRig.tap(a.currentView, 160, 235);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void immersiveModeToggles() throws Exception {
		// The real display height is 520. The viewer opens in immersive mode at that height,
		// shrinks to 470 with it off, and returns to fullscreenFlags and 520 when it is turned
		// back on.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
		rig.jpeg("a.jpg", 640, 480, BROWN, null);
		ImageDetailActivity a = rig.open(rig.grid(0));
		View decor = a.getWindow().getDecorView();
		assertTrue(a.immersiveMode);
		rig.menu(R.id.menu_imode);
		assertFalse(a.immersiveMode);
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		assertEquals(470, a.currentView.viewHeight, 0);
		rig.menu(R.id.menu_imode);
		assertTrue(a.immersiveMode);
		assertEquals(a.fullscreenFlags, decor.getSystemUiVisibility());
		assertEquals(520, a.currentView.viewHeight, 0);
	}

	@Test
	public void playOpensGifPlayerWhichAnimatesTheGif() throws Exception {
		rig.jpeg("a.jpg", 160, 120, BROWN, null);
		// a 2x2 GIF of two frames of 0.1 s: red, then blue
		String hex = "4749463839610200020080000" + "0ff00000000ff21ff0b4e45545343415045322e300301000000"
				+ "21f904000a0000002c000000000200020000020404411005" + "0021f904000a0000002c0000000002000200000204" + "0cc33005003b";
		// Converts the hex string into bytes, two characters per byte.
		byte[] gif = new byte[hex.length() / 2];
		for (int i = 0; i < gif.length; i++)
			gif[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// d.gif sorts after a.jpg, so the album's position 1 opens it.
		Files.write(new File(rig.album, "d.gif").toPath(), gif);
		rig.open(rig.grid(1));
		rig.menu(R.id.menu_play);
		Intent intent = shadowOf(rig.a).getNextStartedActivity();
		assertEquals(GIFPlayer.class.getName(), intent.getComponent().getClassName());
		GIFPlayer player = Robolectric.buildActivity(GIFPlayer.class, intent).setup().get();
		// The player's view is the first child of the content frame.
		View view = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		Set<Integer> frames = new HashSet<Integer>();
		// Samples the centre pixel up to 100 times, advancing both wall-clock time and the main
		// looper by 20 ms per step, until two colours are seen. The set must then be exactly red
		// and blue.
		for (int i = 0; i < 100 && frames.size() < 2; i++) {
			frames.add(ViewerRig.shot(view).getPixel(view.getWidth() / 2, view.getHeight() / 2));
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(Color.RED, Color.BLUE)), frames);
	}

	@Test
	public void viewOfAMediaOrFileUriShowsThatImageAlone() throws Exception {
		File a = rig.jpeg("a.jpg", 640, 480, BROWN, null);
		File b = rig.jpeg("b.jpg", 480, 640, Color.BLUE, null);
		File c = rig.jpeg("c.jpg", 640, 480, Color.GREEN, null);
		// Two media uris and one file uri, each paired with the colour its image must show.
		Object[][] cases = { { media(c), Color.GREEN }, { media(a), BROWN }, { Uri.fromFile(b), Color.BLUE } };
		for (Object[] view : cases) {
			ImageDetailActivity viewer = rig.open(new Intent(Intent.ACTION_VIEW, (Uri) view[0]));
			// A view intent opens a viewer with one page, holding only that image.
			assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
			assertTrue(ViewerRig.near((Integer) view[1], rig.pixel(60, 300)));
		}
		// The last case, b.jpg, is the portrait image used for the double-tap check.
		assertEquals("b.jpg", rig.title());
		rig.doubleTapKeepsPoint(rig.a.currentView, 100, 235);

		// a document whose uri names an attachment
		Host.writeJpeg(new File(rig.root, "Download/attachment.jpg"), 640, 480, Color.RED, 0, null);
		// A document uri under ExternalStorageDocuments.AUTHORITY opens the file and shows its
		// red.
		rig.open(new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Download/attachment.jpg")));
		assertTrue(ViewerRig.near(Color.RED, rig.pixel(60, 300)));

		// a message's part is refused: the activity ends in onCreate, so the system starts it no further
		ImageDetailActivity mms = Robolectric.buildActivity(ImageDetailActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms/part/7"))).create().get();
		// Only create has run, so isFinishing and an adapterless pager show the activity stopped
		// during creation.
		Host.settle();
		assertTrue(mms.isFinishing());
		assertNull(((ViewPager) mms.findViewById(R.id.pager)).getAdapter());
	}

	/** The media store's uri of the image file. */
	private static Uri media(File image) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] { image.getPath() }, null)) {
			c.moveToFirst();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(c.getColumnIndex("_id")));
		}
	}

	@Test
	public void reviewOfAMediaUriOpensItsAlbumNewestFirst() throws Exception {
		// The EXIF dates make b newest, then c, then a. x.jpg in Pictures is newer still but in
		// another folder, so the album has 3 pages. It opens on b.jpg rather than the reviewed
		// a.jpg, and the next page is c.jpg.
		File a = rig.jpeg("a.jpg", 160, 120, BROWN, "2019:01:01 10:00:00");
		rig.jpeg("b.jpg", 160, 120, Color.BLUE, "2021:01:01 10:00:00");
		rig.jpeg("c.jpg", 160, 120, Color.GREEN, "2020:01:01 10:00:00");
		Host.writeJpeg(new File(rig.root, "Pictures/x.jpg"), 160, 120, Color.RED, 0, "2022:01:01 10:00:00");
		ImageDetailActivity viewer = rig.open(new Intent("com.android.camera.action.REVIEW", media(a)));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("b.jpg", rig.title());
		ViewerRig.drag(pager, 300, 20);
		rig.settle();
		assertEquals("c.jpg", rig.title());
	}
}
