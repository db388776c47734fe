/*
 * Writes three small JPEGs into two folders of a temporary storage root, grants storage, builds
 * the album screen and reads the name and count text of every grid cell. Two pictures in
 * DCIM/Camera and one in Pictures/Trips must give exactly two cells, in that order.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The album grid lists each folder of pictures in the media store with its picture count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGridTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void gridListsAlbumsWithCounts() throws Exception {
		File root = storage.getRoot();
		Host.setUp(root);
		Host.writeJpeg(new File(root, "DCIM/Camera/a.jpg"), 64, 48, Color.RED, 0, null);
		Host.writeJpeg(new File(root, "DCIM/Camera/b.jpg"), 64, 48, Color.GREEN, 0, null);
		Host.writeJpeg(new File(root, "Pictures/Trips/c.jpg"), 64, 48, Color.BLUE, 0, null);
		Host.grantStorage();

		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Host.settle();

		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		List<String> albums = new ArrayList<String>();
		// getChildCount counts only the cells laid out, which covers both albums here.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			albums.add(((TextView) cell.findViewById(R.id.T1)).getText() + " "
					+ ((TextView) cell.findViewById(R.id.T3)).getText().toString().trim());
		}
		// Each cell is named by its folder's last name, not the whole path.
		assertEquals(Arrays.asList("Camera 2", "Trips 1"), albums);
	}
}
