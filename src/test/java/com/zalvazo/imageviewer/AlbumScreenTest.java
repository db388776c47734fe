/*
 * Tests the album screen's own behaviour under Robolectric: thumbnails cached on disk, the
 * parent-folder label, the sort spinner kept across restarts, and opening an album in
 * MainActivity. It also tests picking an image for a caller that sent ACTION_GET_CONTENT or
 * ACTION_PICK. A pick goes from StartActivity to MainActivity for a result, and MainActivity's
 * result is handed back to StartActivity, which finishes with the picked URI.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The album screen: the album cells, the sort spinner, opening an album and picking from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumScreenTest extends AlbumTestBase {

	@Test
	public void cellShowsThumbnailCachedOnDiskAndLabelToggleShowsParentFolder() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		jpeg("Pictures/Trips/b.jpg", Color.BLUE);
		StartActivity activity = start(null);
		GridView grid = grid(activity);

		Bitmap thumb = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.Pic1)).getDrawable()).getBitmap();
		// The sample sits three pixels in from the right and two down; JPEG compression shifts
		// colours, so red is only required above 200 and blue below 60.
		int pixel = thumb.getPixel(thumb.getWidth() - 3, 2);
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
		// One "-LDT.img" thumbnail per album is expected on disk: two albums, two files.
		assertEquals(2, activity.getCacheDir().list((dir, name) -> name.endsWith("-LDT.img")).length);

		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.T2).getVisibility());
		menu(activity, R.id.menu_showlabel);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.T2).getVisibility());
		// The labels show each album's parent folder with a space on both sides.
		assertEquals(Arrays.asList(" DCIM ", " Pictures "), texts(grid, R.id.T2));
	}

	/**
	 * Albums Old, Mid and New carry EXIF dates in 2019, 2020 and 2021. They first list as Mid,
	 * New, Old. Spinner entry 3 lists them New, Mid, Old, and the order is still in force after a
	 * restart.
	 */
	@Test
	public void sortChoiceReordersAlbumsAndSurvivesRestart() throws Exception {
		Host.writeJpeg(new File(root, "C/Old/c.jpg"), 64, 48, Color.RED, 0, "2019:01:01 10:00:00");
		Host.writeJpeg(new File(root, "A/Mid/a.jpg"), 64, 48, Color.RED, 0, "2020:01:01 10:00:00");
		Host.writeJpeg(new File(root, "B/New/b.jpg"), 64, 48, Color.RED, 0, "2021:01:01 10:00:00");
		StartActivity activity = start(null);
		assertEquals(Arrays.asList("Mid", "New", "Old"), texts(grid(activity), R.id.T1));

		spinner((ViewGroup) activity.findViewById(R.id.my_toolbar)).setSelection(3); // date, newest first
		Host.settle();
		assertEquals(Arrays.asList("New", "Mid", "Old"), texts(grid(activity), R.id.T1));

		activity = restart();
		assertEquals(Arrays.asList("New", "Mid", "Old"), texts(grid(activity), R.id.T1));
	}

	/**
	 * Tapping the Camera album starts MainActivity with three extras. The bucket id is the
	 * hashCode of the lower-cased album path, as a string. The name is "Camera", and the parent
	 * label is " DCIM ". The opened grid shows both images.
	 */
	@Test
	public void tapOpensAlbumInImageGrid() throws Exception {
		jpeg("DCIM/Camera/a.jpg", Color.RED);
		jpeg("DCIM/Camera/b.jpg", Color.GREEN);
		StartActivity activity = start(null);
		click(grid(activity), 0);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		File album = new File(root, "DCIM/Camera");
		assertEquals(String.valueOf(album.getPath().toLowerCase().hashCode()), intent.getStringExtra(activity.bucketIdExtraKey));
		assertEquals("Camera", intent.getStringExtra(activity.bucketNameExtraKey));
		assertEquals(" DCIM ", intent.getStringExtra(activity.dcimExtraKey));

		assertEquals(2, grid(open(intent)).getCount());
	}

	@Test
	public void pickReturnsPickedImageToCallerAndALauncherStartAfterAnAbandonedPickOpensPlainly() throws Exception {
		File image = jpeg("DCIM/Camera/a.jpg", Color.RED);
		start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		// A pick request is started and then abandoned by destroying the activity without any
		// choice.
		controller.pause().stop().destroy();
		StartActivity activity = start(null);
		click(grid(activity), 0);
		IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		// Activity.startActivity passes request code -1, so the album was opened plainly and not
		// for a result. The tap in MainActivity then opens ImageDetailActivity instead of
		// returning an image.
		assertEquals(-1, album.requestCode);
		MainActivity main = open(album.intent);
		click(grid(main), 0);
		assertEquals(ImageDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A fresh GET_CONTENT pick returns a FileProvider URI for the file, while ACTION_PICK
		// returns the media store URI of image 1.
		assertEquals(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zalvazo.aa.FileProvider", image),
				pick(Intent.ACTION_GET_CONTENT));
		assertEquals("content://media/external/images/media/1", pick(Intent.ACTION_PICK).toString());
	}

	/**
	 * Pictures holds a.jpg and b.jpg, and grid position 1 is b.jpg. Through the folder browser the
	 * result is its FileProvider URI. Through the tree picker (code 41) it is a document URI built
	 * from the Pictures tree.
	 */
	@Test
	public void pickInAFolderGridReturnsTheTappedImage() throws Exception {
		jpeg("Pictures/a.jpg", Color.RED);
		File image = jpeg("Pictures/b.jpg", Color.GREEN);
		image.setLastModified(1577836800000L); // second both by name and by date, newest first
		StartActivity activity = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		menu(activity, R.id.menu_browsefolder);
		AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
		into(browser, "Pictures");
		ok(browser);
		assertEquals(FileProvider.getUriForFile(activity, "com.zalvazo.aa.FileProvider", image), picked(activity, 1));

		activity = start(new Intent(Intent.ACTION_PICK).setType("image/*"));
		menu(activity, R.id.menu_browsefolder_SAF);
		answer(activity, 41, tree("primary:Pictures"));
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("primary:Pictures"), "primary:Pictures/b.jpg"),
				picked(activity, 1));
	}

	/**
	 * Starts a fresh album screen for the given action, taps its first album and returns what
	 * comes back from that album's first image.
	 */
	private Uri pick(String action) {
		StartActivity activity = start(new Intent(action).setType("image/*"));
		click(grid(activity), 0);
		return picked(activity, 0);
	}

	/** Taps the image at position in the grid that the album screen opened for a result, and returns what the album screen hands back. */
	private static Uri picked(StartActivity activity, int position) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 0 marks the album being opened for a pick, unlike the -1 of a plain launch.
		assertEquals(0, request.requestCode);

		MainActivity main = open(request.intent);
		click(grid(main), position);
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

		// Robolectric does not route results between activities, so MainActivity's result is
		// delivered to StartActivity by hand. StartActivity must then finish with its own result.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(main).getResultIntent());
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent().getData();
	}

	/**
	 * Looks only at the direct children of the group and returns the first Spinner, or null if
	 * there is none.
	 */
	private static Spinner spinner(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof Spinner)
				return (Spinner) group.getChildAt(i);
		return null;
	}
}
