/*
 * Drives the album grid's multi-choice action mode under Robolectric. Each test checks grid cells,
 * performs an item of MainActivity.actionMode's menu, answers any dialog or tree picker the item
 * opened, and then checks files on disk, media store rows, thumbnail cache files and the grid's
 * labels. Storage, preferences and helpers come from ImageGridTest's statics, so setUp must call
 * setUpStorage before it opens the activity. Where an action opens a dialog or picker, the test
 * answers it with ok, intoPictures or pick before it asserts.
 */
package com.zalvazo.imageviewer;

import static com.zalvazo.imageviewer.AlbumTestBase.lock;
import static com.zalvazo.imageviewer.ImageGridTest.albumIntent;
import static com.zalvazo.imageviewer.ImageGridTest.camera;
import static com.zalvazo.imageviewer.ImageGridTest.cached;
import static com.zalvazo.imageviewer.ImageGridTest.grid;
import static com.zalvazo.imageviewer.ImageGridTest.names;
import static com.zalvazo.imageviewer.ImageGridTest.open;
import static com.zalvazo.imageviewer.ImageGridTest.prefs;
import static com.zalvazo.imageviewer.ImageGridTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.ExternalStorageDocuments;
import com.zalvazo.imageviewer.host.Host;
import com.zalvazo.imageviewer.host.MissingFileDecode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The image grid's selection action mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MissingFileDecode.class)
public class ImageGridSelectionTest {

	/**
	 * The rule creates fresh folders for each test. sdCard is used only as the root of the
	 * removable volume in the locked-file test.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder(), sdCard = new TemporaryFolder();

	/**
	 * The activity under test; renameSingleCheckedImage replaces it when it reopens the grid.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Writes a.jpg, b.jpg and c.jpg and resets preferences and static flags, so this must run
		// before the activity is opened and queries the store.
		ImageGridTest.setUpStorage(storage.getRoot());
		// With ListOrder 0 from setUpStorage, the grid opens in name order a.jpg, b.jpg, c.jpg.
		main = open(albumIntent(Intent.ACTION_MAIN));
	}

	/** Long-press style check of the given positions, then the action mode's menu item. */
	void act(int action, int... positions) {
		// The helper reaches the static MainActivity.actionMode after checking cells, so callers
		// pass at least one position to start the mode.
		for (int position : positions)
			grid(main).setItemChecked(position, true);
		// The first settle lets the mode and its menu come up before the item is performed. The
		// second lets the item's work finish before the caller asserts.
		Host.settle();
		MainActivity.actionMode.getMenu().performIdentifierAction(action, 0);
		Host.settle();
	}

	AlertDialog dialog() {
		// Robolectric records the most recently shown alert dialog, so this returns whatever the
		// last action opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	void ok() {
		// Pressing the positive button confirms the action, and settling runs the confirmed work.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	@Test
	public void selectAllThenShareSendsFileProviderUris() {
		// Only position 0 is checked first; select all then extends the check to all three cells.
		act(R.id.action_select_all_ma, 0);
		assertEquals(3, grid(main).getCheckedItemCount());
		// The chooser is read straight after the item with no settle. Its EXTRA_INTENT holds the
		// actual ACTION_SEND_MULTIPLE intent.
		MainActivity.actionMode.getMenu().performIdentifierAction(R.id.action_share_ctx_ma, 0);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, uris.size());
		for (int i = 0; i < 3; i++) {
			// The uris follow grid order: i = 0 gives a.jpg, 1 gives b.jpg, 2 gives c.jpg, each
			// under DCIM/Camera.
			assertEquals("com.zalvazo.aa.FileProvider", uris.get(i).getAuthority());
			assertTrue(uris.get(i).getPath().endsWith("/DCIM/Camera/" + "abc".charAt(i) + ".jpg"));
		}
		// Ends the action mode that the share left open.
		MainActivity.actionMode.finish();
	}

	@Test
	public void deleteAfterOkRemovesFilesRowsAndCache() {
		// The media id is read before deleting, because the cache files are named after it and the
		// row is gone afterwards.
		String id = idOf("b.jpg");
		// cached returns 0 for a missing file, so a value above 0 proves b's LDT thumbnail existed
		// before the delete.
		assertTrue(cached(id + "-LDT.img") > 0);
		act(R.id.action_delete_ctx_ma, 1);
		// The file still exists here because the delete waits for the dialog's OK.
		assertTrue(new File(camera, "b.jpg").exists());
		ok();
		assertFalse(new File(camera, "b.jpg").exists());
		assertNull(idOf("b.jpg"));
		// All four size suffixes are checked, not only the LDT one known to exist.
		for (String size : new String[] { "SDT", "XLT", "LDT", "SMT" })
			assertFalse(new File(main.getCacheDir(), id + "-" + size + ".img").exists());
		assertEquals(Arrays.asList("a.jpg", "c.jpg"), names(main));
	}

	/**
	 * Returns the _id of the first media row with this display name, or null when none matches;
	 * try-with-resources closes the cursor.
	 */
	String idOf(String name) {
		try (Cursor c = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				"_display_name = ?", new String[] { name }, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(MediaStore.Images.Media._ID)) : null;
		}
	}

	@Test
	public void renameSingleCheckedImage() throws Exception {
		// In name order, position 2 is c.jpg.
		act(R.id.action_rename, 2);
		// The rename dialog's custom view is the EditText, filled with the current file name.
		EditText name = (EditText) shadowOf(dialog()).getView();
		assertEquals("c.jpg", name.getText().toString());
		name.setText("z.jpg");
		ok();
		assertFalse(new File(camera, "c.jpg").exists());
		assertTrue(new File(camera, "z.jpg").exists());
		// The renamed file sorts last by name.
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "z.jpg"), names(main));

		// a name without an extension is preselected whole
		Host.writeJpeg(new File(camera, "jpg"), 64, 48, Color.RED, 0, null);
		// Reopening lists the new file. Name order is a.jpg, b.jpg, jpg, z.jpg, so position 2 is
		// "jpg".
		main = open(albumIntent(Intent.ACTION_MAIN));
		act(R.id.action_rename, 2);
		name = (EditText) shadowOf(dialog()).getView();
		assertEquals("jpg", name.getText().toString());
		// A selection end of 3 equals the full length of "jpg".
		assertEquals(3, name.getSelectionEnd());
	}

	/** In the folder browser the action opened, goes into Pictures and presses OK. */
	void intoPictures() {
		AlbumTestBase.into(dialog(), "Pictures");
		ok();
	}

	/** Answers the action's tree picker with the tree of the given document. */
	void pick(String documentId) {
		// The tree actions start ACTION_OPEN_DOCUMENT_TREE for a result. The test answers it with
		// a tree uri under ExternalStorageDocuments.AUTHORITY, for example for "primary:Pictures".
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, documentId)));
		// Lets the copy or move into the picked tree finish.
		Host.settle();
	}

	@Test
	public void copyAndMoveToFolder() {
		// Copy acts on position 0 (a.jpg). The copy leaves the grid unchanged, so the move's
		// position 1 is still b.jpg.
		for (int action : new int[] { R.id.action_copy_to, R.id.action_move_to }) {
			act(action, action == R.id.action_copy_to ? 0 : 1);
			intoPictures();
		}
		// Copy keeps the source file, while move removes it.
		assertTrue(new File(root, "Pictures/a.jpg").exists() && new File(camera, "a.jpg").exists());
		assertTrue(new File(root, "Pictures/b.jpg").exists() && !new File(camera, "b.jpg").exists());
		// The grid lists the camera album, so the copy in Pictures does not appear and the moved
		// b.jpg drops out.
		assertEquals(Arrays.asList("a.jpg", "c.jpg"), names(main));
	}

	@Test
	public void copyAndMoveToPickedTree() {
		for (int action : new int[] { R.id.action_copy_to_saf, R.id.action_move_to_saf }) {
			act(action, action == R.id.action_copy_to_saf ? 0 : 1);
			pick("primary:Pictures");
		}
		// Equal lengths show that the whole content was written through the tree.
		assertTrue(new File(root, "Pictures/a.jpg").length() == new File(camera, "a.jpg").length());
		// The copied file is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(root, "Pictures/a.jpg").getPath()));
		assertTrue(new File(root, "Pictures/b.jpg").exists() && !new File(camera, "b.jpg").exists());
		assertEquals(Arrays.asList("a.jpg", "c.jpg"), names(main));
	}

	@Test
	public void lockedFolderOrFileGivesAnErrorAndKeepsTheFile() throws Exception {
		File pictures = new File(root, "Pictures"), b = new File(camera, "b.jpg");
		String id = idOf("b.jpg");
		lock(pictures, true);
		lock(b, true);
		try {
			// Copying a.jpg into the locked Pictures folder fails, and the toast names the file.
			act(R.id.action_copy_to, 0);
			intoPictures();
			assertTrue(ShadowToast.getTextOfLatestToast().contains("a.jpg"));

			act(R.id.action_delete_ctx_ma, 1);
			ok();
			// Deleting the locked b.jpg fails with this exact toast text.
			assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
			act(R.id.action_move_to_saf, 1);
			pick("primary:DCIM");
			// One toast for each failed action: copy, delete and move make 3.
			assertEquals(3, ShadowToast.shownToastCount());
			// b.jpg survived both the delete and the move, and so did its cached thumbnail.
			assertTrue(b.exists() && cached(id + "-LDT.img") > 0);

			// a stored SD card root without the destination under it
			File sd = Host.addRemovableVolume(sdCard.getRoot());
			// Stores an SDRoot tree uri for the removable volume's root, while the destination
			// Pictures stays on primary storage.
			prefs().edit().putString("SDRoot", DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY,
					sd.getName() + ":").toString()).commit();
			act(R.id.action_copy_to, 0);
			intoPictures();
			// After OK the folder dialog is no longer showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Unlocking in finally restores both files even when an assertion above fails.
			lock(pictures, false);
			lock(b, false);
		}
	}
}
