// Stands in for the phone's launcher: starts the app on a copy of the user's pictures, as the
// README's run command does: mvn -q test -Dtest=Launch -Dpictures=<folder>
// The folder is copied to a fresh external storage, the system providers are installed, the
// storage permission is granted in answer to the app's request, StartActivity is started, and
// the album grid it shows is printed and saved as a PNG screenshot. Host code; not part of the app.
package com.zalvazo.imageviewer.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void start() throws IOException {
		String pictures = System.getProperty("pictures");
		if (pictures == null || pictures.isEmpty()) {
			System.out.println("No picture folder given: run with -Dpictures=<folder>");
			return;
		}
		File storage = Files.createTempDirectory("aa-storage").toFile();
		copy(new File(pictures).toPath(), storage.toPath());
		System.out.println("External storage: " + storage + " (copy of " + pictures + ")");
		Host.setUp(storage);

		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			Host.grantStorage();
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
		}
		Host.settle();

		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		System.out.println("Albums: " + grid.getCount());
		int position = 0;
		while (position < grid.getCount()) {
			grid.setSelection(position);
			Host.settle();
			for (int i = 0; i < grid.getChildCount(); i++)
				if (grid.getFirstVisiblePosition() + i >= position)
					System.out.println("  " + cellText(grid.getChildAt(i), R.id.T1) + " ("
							+ cellText(grid.getChildAt(i), R.id.T3) + ")");
			int next = grid.getLastVisiblePosition() + 1;
			if (next <= position)
				break;
			position = next;
		}
		grid.setSelection(0);
		Host.settle();

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = Files.createTempFile("aa-albums-", ".png").toFile();
		try (OutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static String cellText(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString().trim();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}
}
