/*
 * Tests the action mode that checking an album opens on the album screen. It covers sharing every
 * image of the checked albums, deleting them after a confirmation, and moving or copying them into
 * a folder chosen in the folder browser or the tree picker. It also covers excluding an album, and
 * the errors shown when immutable files block a copy or a delete. Positions refer to the grid's
 * current order, which changes as albums are moved, so each test follows the order asserted just
 * before.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The album screen: the action mode over checked albums. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSelectionTest extends AlbumTestBase {

	/**
	 * Camera holds two images and Trips one, and they list as Camera then Trips.
	 */
	private StartActivity startWithTwoAlbums() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		jpeg("DCIM/Camera/b.jpg", Color.GREEN);
		jpeg("Pictures/Trips/c.jpg", Color.BLUE);
		return start(null);
	}

	/**
	 * Select all checks both albums. Share is then run with position -1, so nothing more is
	 * checked. The started intent wraps an ACTION_SEND_MULTIPLE whose stream list has all three
	 * images.
	 */
	@Test
	public void selectAllThenShareSendsEveryImageOfCheckedAlbums() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		act(activity, 0, R.id.action_select_all);
		assertEquals(2, grid(activity).getCheckedItemCount());
		act(activity, -1, R.id.action_share_ctx);

		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, uris.size());
		assertTrue(uris.contains(FileProvider.getUriForFile(activity, "com.zalvazo.aa.FileProvider", new File(root, "Pictures/Trips/c.jpg"))));
	}

	/**
	 * Deleting Camera (position 0) after OK shows a progress dialog. It removes the folder itself,
	 * leaves Trips' image in place, and leaves only Trips in the grid.
	 */
	@Test
	public void deleteAfterOkRemovesFilesRowsAndAlbum() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		act(activity, 0, R.id.action_delete_ctx);
		ok(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(new File(root, "DCIM/Camera").exists());
		assertTrue(new File(root, "Pictures/Trips/c.jpg").exists());
		assertEquals(Arrays.asList("Trips"), texts(grid(activity), R.id.T1));
	}

	/**
	 * Moving Trips (position 1) into Backup puts c.jpg directly in Backup and removes the Trips
	 * folder; the grid then lists Backup and Camera. Position 1 is now Camera, and copying it
	 * makes Backup/Camera holding both its images while the originals stay.
	 */
	@Test
	public void moveFlatAndCopyPerAlbumFolderIntoBrowsedFolder() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		new File(root, "Backup").mkdir();
		act(activity, 1, R.id.action_move_to_file);
		chooseFolder("Backup");
		assertTrue(new File(root, "Backup/c.jpg").exists());
		assertFalse(new File(root, "Pictures/Trips").exists());
		assertEquals(Arrays.asList("Backup", "Camera"), texts(grid(activity), R.id.T1));

		act(activity, 1, R.id.action_copy_to_folder);
		chooseFolder("Backup");
		assertTrue(new File(root, "Backup/Camera/a.jpg").exists() && new File(root, "Backup/Camera/b.jpg").exists());
		assertTrue(new File(root, "DCIM/Camera/a.jpg").exists());
	}

	/**
	 * Backup and a.jpg are made immutable. Copying Trips into Backup must produce a toast naming
	 * c.jpg. Deleting Camera must toast "Permission denied", keep a.jpg and still delete b.jpg, so
	 * the delete carries on past a failing file.
	 */
	@Test
	public void copyIntoLockedFolderAndDeleteOfLockedFileShowTheError() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		File backup = new File(root, "Backup"), a = new File(root, "DCIM/Camera/a.jpg");
		backup.mkdir();
		lock(backup, true);
		lock(a, true);
		try {
			act(activity, 1, R.id.action_copy_to_folder);
			chooseFolder("Backup");
			assertTrue(ShadowToast.getTextOfLatestToast().contains("c.jpg"));

			act(activity, 0, R.id.action_delete_ctx);
			ok(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
			assertTrue(a.exists() && !new File(root, "DCIM/Camera/b.jpg").exists());
		} finally {
			// Unlocking in finally lets the temporary folder be removed even when an assertion
			// fails.
			lock(backup, false);
			lock(a, false);
		}
	}

	/**
	 * The browser must list the named folder in its current directory, since into looks it up by
	 * name before pressing OK.
	 */
	private static void chooseFolder(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		into(dialog, name);
		ok(dialog);
	}

	/**
	 * Excluding Camera hides it in the running grid and after a restart.
	 */
	@Test
	public void excludeHidesAlbumAtOnceAndAfterRestart() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		act(activity, 0, R.id.action_exclude);
		assertEquals(Arrays.asList("Trips"), texts(grid(activity), R.id.T1));
		activity = restart();
		assertEquals(Arrays.asList("Trips"), texts(grid(activity), R.id.T1));
	}

	/**
	 * The tree picker for moves and copies uses request code 42. Moving Trips puts c.jpg flat in
	 * Tree, and the grid then lists Camera and Tree. Copying Camera (position 0) creates
	 * Tree/Camera with both images and keeps the originals.
	 */
	@Test
	public void treeMoveFlatAndCopyPerAlbumFolderLandInPickedTree() throws Exception {
		StartActivity activity = startWithTwoAlbums();
		new File(root, "Tree").mkdir();
		Uri tree = tree("primary:Tree");

		act(activity, 1, R.id.action_move_to_file_saf);
		answer(activity, 42, tree);
		assertTrue(new File(root, "Tree/c.jpg").exists());
		assertFalse(new File(root, "Pictures/Trips").exists());
		assertEquals(Arrays.asList("Camera", "Tree"), texts(grid(activity), R.id.T1));

		act(activity, 0, R.id.action_copy_to_folder_saf);
		answer(activity, 42, tree);
		assertTrue(new File(root, "Tree/Camera/a.jpg").exists() && new File(root, "Tree/Camera/b.jpg").exists());
		assertTrue(new File(root, "DCIM/Camera/a.jpg").exists());
	}
}
