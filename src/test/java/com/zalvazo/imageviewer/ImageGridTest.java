/*
 * Tests MainActivity's image grid under Robolectric, both as an album reached from StartActivity
 * and as a folder opened by path or by document tree. The tests cover labels, thumbnails and their
 * cache files, search, fast mode, the sort orders, and the intent a tap sends to
 * ImageDetailActivity. The static fields and helpers (root, camera, setUpStorage, prefs, open,
 * grid, names, cached) are shared with ImageGridSelectionTest, so setUpStorage must run before any
 * grid opens. The helpers that start or drive an activity (albumIntent, open, click) call
 * Host.settle, so background loads finish before labels or bitmaps are read.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.ExternalStorageDocuments;
import com.zalvazo.imageviewer.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The image grid's sources, sort and open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGridTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * These are static so that the static helpers and the other test class can use them; every
	 * setUpStorage call resets them.
	 */
	static File root, camera;

	/** Storage holding DCIM/Camera a.jpg (red), b.jpg (green), c.jpg (blue), taken and modified in the order b, c, a. */
	static void setUpStorage(File storageRoot) throws Exception {
		// Host.setUp needs root before any image is written under it.
		root = storageRoot;
		camera = new File(root, "DCIM/Camera");
		Host.setUp(root);
		String[] names = { "a", "b", "c" };
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// Each entry is both the file's EXIF month digit and its last-modified offset. b (1) is
		// earliest, then c (2), then a (3), which gives the b, c, a order of the doc comment.
		int[] months = { 3, 1, 2 };
		for (int i = 0; i < 3; i++)
			Host.writeJpeg(new File(camera, names[i] + ".jpg"), 64, 48, colors[i], 0, "2020:0" + months[i] + ":01 10:00:00")
					.setLastModified(1577836800000L + months[i] * 2678400000L);
		// An empty destination folder for the copy and move tests.
		new File(root, "Pictures").mkdirs();
		Host.grantStorage();
		// The preferences are cleared and then set: FileLabels true so names can read the labels,
		// and ListOrder 0 for name order. commit writes them synchronously, so the activity opened
		// next reads them.
		prefs().edit().clear().putBoolean("FileLabels", true).putInt("ListOrder", 0).commit();
		// These statics live in the JVM across tests, so they are reset here.
		StartActivity.pickRequest = false;
		ImageLoadTask.cancelAll = false;
	}

	@Before
	public void setUp() throws Exception {
		setUpStorage(storage.getRoot());
	}

	static android.content.SharedPreferences prefs() {
		// The preference file these tests use for the grid's options.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ListOptions", Context.MODE_PRIVATE);
	}

	/** The intent StartActivity sends for a tap on its first album (started with the given action). */
	static Intent albumIntent(String action) {
		// Builds StartActivity and settles so its album grid is filled, then clicks cell 0. The
		// intent it recorded is returned without starting MainActivity.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(action)).setup().get();
		Host.settle();
		GridView albums = (GridView) start.findViewById(R.id.gridview);
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		return shadowOf(start).getNextStartedActivity();
	}

	static Intent folderIntent(boolean tree) {
		// isFolder marks a folder grid and isUri chooses between the two forms. A tree gets
		// BrowseDir, the tree uri of primary:DCIM/Camera; a path gets Root, the camera path with a
		// trailing "/".
		Intent intent = new Intent().putExtra("isFolder", true).putExtra("isUri", tree);
		if (tree)
			return intent.putExtra("BrowseDir", DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY,
					"primary:DCIM/Camera").toString());
		return intent.putExtra("Root", camera.getPath() + "/");
	}

	static MainActivity open(Intent intent) {
		// setup runs create, start and resume, and settle then lets the grid's loading finish.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.settle();
		return main;
	}

	static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	/** The file labels of the grid's cells, in grid order. */
	static List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		// Reads only the cells currently attached to the GridView. Each cell must have an
		// ImgFileName label, and a label that is not visible counts as "".
		for (int i = 0; i < grid(activity).getChildCount(); i++) {
			TextView label = (TextView) grid(activity).getChildAt(i).findViewById(R.id.ImgFileName);
			names.add(label.getVisibility() == View.VISIBLE ? label.getText().toString() : "");
		}
		return names;
	}

	static android.view.MenuItem menuItem(Activity activity, int id) {
		// Looks the item up in the toolbar's menu.
		return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
	}

	static void click(Activity activity, int id) {
		// Calls onOptionsItemSelected directly instead of clicking a view, then settles.
		activity.onOptionsItemSelected(menuItem(activity, id));
		Host.settle();
	}

	static Bitmap thumbnail(Activity activity, int position) {
		// Expects the cell's Pic1 ImageView to hold a BitmapDrawable; any other drawable fails the
		// cast.
		return ((BitmapDrawable) ((ImageView) grid(activity).getChildAt(position).findViewById(R.id.Pic1)).getDrawable())
				.getBitmap();
	}

	static long cached(String name) {
		// File.length gives 0 for a missing file, so tests compare with > 0 or == 0.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).length();
	}

	@Test
	public void albumGridShowsThumbnailsCachedPerHdSetting() throws Exception {
		MainActivity main = open(albumIntent(Intent.ACTION_MAIN));
		// ORDERS.get(0) is name order, from ListOrder 0.
		assertEquals(ORDERS.get(0), names(main));
		assertEquals(MainActivity.cellSize, thumbnail(main, 0).getWidth());
		// Ids 1 to 3 are the three images' media ids. The default settings produce LDT and SDT
		// files but no XLT.
		for (String id : new String[] { "1", "2", "3" })
			assertTrue(cached(id + "-LDT.img") > 0 && cached(id + "-SDT.img") > 0 && cached(id + "-XLT.img") == 0);

		// Emptying the cache makes the second open write every thumbnail again, now with THD on.
		for (File f : main.getCacheDir().listFiles())
			f.delete();
		// With THD on, all four sizes exist for id 1 and the cells use cellSizeLarge.
		prefs().edit().putBoolean("THD", true).commit();
		main = open(albumIntent(Intent.ACTION_MAIN));
		for (String size : new String[] { "SDT", "XLT", "LDT", "SMT" })
			assertTrue(size, cached("1-" + size + ".img") > 0);
		assertEquals(MainActivity.cellSizeLarge, thumbnail(main, 0).getWidth());
	}

	@Test
	public void labelsToggle() {
		MainActivity main = open(albumIntent(Intent.ACTION_MAIN));
		// The first click hides the labels, which read as ""; the second click shows them again.
		click(main, R.id.menu_m_showfilelabel);
		assertEquals(Arrays.asList("", "", ""), names(main));
		click(main, R.id.menu_m_showfilelabel);
		assertEquals(ORDERS.get(0), names(main));
	}

	@Test
	public void searchListsMatchingImages() {
		// Opened straight from a search intent: the query "b" matches only b.jpg and becomes the
		// title. onNewIntent with "c" then reloads the same activity.
		MainActivity main = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "b"));
		assertEquals(Arrays.asList("b.jpg"), names(main));
		assertEquals("b", main.getSupportActionBar().getTitle());
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "c"));
		Host.settle();
		assertEquals(Arrays.asList("c.jpg"), names(main));
	}

	@Test
	public void folderGridsListTheirImagesWithThumbnails() throws Exception {
		List<String> before = null;
		// The first pass opens by path and the second by tree. before is captured just ahead of
		// the tree pass, so only descriptors opened since then are judged.
		for (boolean tree : new boolean[] { false, true }) {
			if (tree)
				before = openFiles();
			MainActivity main = open(folderIntent(tree));
			assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), names(main));
			assertEquals(MainActivity.cellSize, thumbnail(main, 2).getWidth());
			// Folder grids cache under the name "c.jpgD-LDT.img". Deleting it after the first pass
			// makes the tree pass write its own copy.
			assertTrue(cached("c.jpgD-LDT.img") > 0);
			new File(main.getCacheDir(), "c.jpgD-LDT.img").delete();
		}
		// the tree's images were read through the resolver into the cache, and none is left open
		for (String file : openFiles())
			assertFalse(file, file.contains(camera.getPath()) && !before.contains(file));
	}

	/** The files the test's process holds open, each as "descriptor path". */
	static List<String> openFiles() throws Exception {
		List<String> files = new ArrayList<String>();
		// Depends on the /proc/self/fd directory. getCanonicalPath resolves each descriptor link
		// to the file it points to.
		for (File fd : new File("/proc/self/fd").listFiles())
			files.add(fd.getName() + " " + fd.getCanonicalPath());
		return files;
	}

	/** A JPEG whose EXIF carries a small thumbnail of its own colour (ExifInterface cannot write one). */
	static void addExifThumbnail(File file, int color) throws Exception {
		// A 32x24 bitmap of a single colour, compressed at quality 90, becomes the embedded
		// thumbnail.
		Bitmap small = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		small.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] thumb = out.toByteArray(), jpeg = Files.readAllBytes(file.toPath());
		// The capacity is the original length plus the thumbnail plus 80 spare bytes for the
		// header. Only the bytes up to b.position() are written out.
		ByteBuffer b = ByteBuffer.allocate(jpeg.length + thumb.length + 80);
		b.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (64 + thumb.length)).put("Exif\0\0".getBytes());
		b.putInt(0x4D4D002A).putInt(8).putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(0x10000).putInt(26);
		b.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56);
		b.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0);
		// The thumbnail comes first, then the original file's bytes from offset 2 onward.
		b.put(thumb).put(jpeg, 2, jpeg.length - 2);
		Files.write(file.toPath(), Arrays.copyOf(b.array(), b.position()));
	}

	@Test
	public void fastModeInDcimAlbumShowsExifThumbnails() throws Exception {
		// The main image is red while its EXIF thumbnail is blue, so a blue cell shows the grid
		// used the EXIF thumbnail.
		File d = Host.writeJpeg(new File(camera, "d.jpg"), 64, 48, Color.RED, 0, null);
		addExifThumbnail(d, Color.BLUE);
		// Under ListOrder 1 (reverse name order in ORDERS), d.jpg comes first.
		prefs().edit().putInt("ListOrder", 1).putBoolean("FastModeM", true).commit();
		MainActivity main = open(albumIntent(Intent.ACTION_MAIN));
		assertTrue(menuItem(main, R.id.menu_m_fast_mode).isChecked());
		assertEquals("d.jpg", names(main).get(0));
		int size = thumbnail(main, 0).getWidth();
		// Samples a point a quarter across and three quarters down the cell's bitmap.
		int pixel = thumbnail(main, 0).getPixel(size / 4, size * 3 / 4);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);

		main = open(folderIntent(false));
		// A folder grid does not offer the fast mode item.
		assertFalse(menuItem(main, R.id.menu_m_fast_mode).isVisible());
	}

	/** A folder grid shown again after another grid, on the DCIM album, turned fast mode on. */
	@Test
	public void folderGridsShowTheirOwnImagesInFastMode() {
		for (boolean tree : new boolean[] { false, true }) {
			prefs().edit().putBoolean("FastModeM", false).commit();
			// The folder grid is opened with fast mode off. The album opened next turns on the
			// static MainActivity.fastMode, and pause/resume then redraws the folder grid under
			// it.
			ActivityController<MainActivity> folder = Robolectric.buildActivity(MainActivity.class, folderIntent(tree)).setup();
			Host.settle();
			prefs().edit().putBoolean("FastModeM", true).commit();
			open(albumIntent(Intent.ACTION_MAIN));
			assertTrue(MainActivity.fastMode);
			folder.pause().resume();
			Host.settle();
			for (int i = 0; i < 3; i++) {
				int size = thumbnail(folder.get(), i).getWidth();
				int pixel = thumbnail(folder.get(), i).getPixel(size / 4, size * 3 / 4);
				int[] rgb = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
				// Each cell must keep its own colour: rgb[i] > 200 and the next channel < 60. For
				// example, i = 2 requires blue > 200 and red < 60.
				assertTrue(tree + " " + i + " " + Integer.toHexString(pixel), rgb[i] > 200 && rgb[(i + 1) % 3] < 60);
			}
		}
	}

	static Spinner sortSpinner(View view) {
		// A depth-first search that returns the first Spinner under the view, or null when there
		// is none.
		if (view instanceof Spinner)
			return (Spinner) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = sortSpinner(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Indexed by the sort spinner's position. 0 and 1 are name order and its reverse, 2 is the b,
	 * c, a order from setUpStorage, and 3 is its reverse.
	 */
	static final List<List<String>> ORDERS = Arrays.asList(Arrays.asList("a.jpg", "b.jpg", "c.jpg"),
			Arrays.asList("c.jpg", "b.jpg", "a.jpg"), Arrays.asList("b.jpg", "c.jpg", "a.jpg"),
			Arrays.asList("a.jpg", "c.jpg", "b.jpg"));

	static void assertSortOrders(MainActivity main) {
		Spinner spinner = sortSpinner(main.findViewById(R.id.my_toolbar));
		// The grid opens on ListOrder 0, so the loop starts with 1 to make the first selection a
		// change and ends on 0 to come back to the start.
		for (int order : new int[] { 1, 2, 3, 0 }) {
			spinner.setSelection(order);
			Host.settle();
			assertEquals("order " + order, ORDERS.get(order), names(main));
		}
	}

	@Test
	public void sortReordersAlbumGrid() {
		assertSortOrders(open(albumIntent(Intent.ACTION_MAIN)));
	}

	@Test
	public void sortReordersFolderGrids() {
		// The same four orders for the path form and the tree form.
		assertSortOrders(open(folderIntent(false)));
		assertSortOrders(open(folderIntent(true)));
	}

	@Test
	public void tapOpensDetailOnSameSelectionOrderAndSizes() {
		MainActivity main = open(albumIntent(Intent.ACTION_MAIN));
		// Taps position 1, which is b.jpg in name order.
		grid(main).performItemClick(grid(main).getChildAt(1), 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("com.zalvazo.aa_image_viewer.MESSAGE", -1));
		try (Cursor c = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				detail.getStringExtra("com.zalvazo.aa_image_viewer.SELECTION"), null,
				detail.getStringExtra("com.zalvazo.aa_image_viewer.ORDER"))) {
			// Re-running the SELECTION and ORDER extras and moving to the MESSAGE position (1)
			// must land on b.jpg, so the detail sees the grid's order.
			c.moveToPosition(1);
			assertEquals("b.jpg", c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
		}
		// The grid's cell and thumbnail sizes are passed on in the intent.
		assertEquals(MainActivity.cellSize, detail.getIntExtra("com.zalvazo.aa_image_viewer.CellSize", 0));
		assertEquals(MainActivity.cellSizeLarge, detail.getIntExtra("com.zalvazo.aa_image_viewer.CellSizeL", 0));
		assertEquals(MainActivity.cellSizeSmall, detail.getIntExtra("com.zalvazo.aa_image_viewer.CellSizeS", 0));
		assertEquals(MainActivity.thumbMaxSize, detail.getIntExtra("com.zalvazo.aa_image_viewer.SDSize", 0));

		main = open(folderIntent(false));
		grid(main).performItemClick(grid(main).getChildAt(2), 2, 0);
		detail = shadowOf(main).getNextStartedActivity();
		assertEquals(2, detail.getIntExtra("com.zalvazo.aa_image_viewer.MESSAGE", -1));
		// A folder tap sends its position, ListOrder and Root.
		assertEquals(0, detail.getIntExtra("ListOrder", -1));
		assertEquals(camera.getPath() + "/", detail.getStringExtra("Root"));
	}
}
