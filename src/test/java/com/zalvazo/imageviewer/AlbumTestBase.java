package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvazo.aa_image_viewer.R;
import com.zalvazo.imageviewer.host.ExternalStorageDocuments;
import com.zalvazo.imageviewer.host.Host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Shared setup of the album screen tests: pictures on the stand-in storage, StartActivity as the launcher starts it. */
abstract class AlbumTestBase {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	File root;
	ActivityController<StartActivity> controller;

	@Before
	public void setUpHost() {
		root = storage.getRoot();
		Host.setUp(root);
		Host.grantStorage();
	}

	File jpeg(String path, int color) throws IOException {
		return Host.writeJpeg(new File(root, path), 64, 48, color, 0, null);
	}

	StartActivity start(Intent intent) {
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		Host.settle();
		return controller.get();
	}

	static MainActivity open(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.settle();
		return main;
	}

	static Uri tree(String documentId) {
		return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, documentId);
	}

	/** Stops this StartActivity, as leaving the app does, and starts a new one. */
	StartActivity restart() {
		controller.pause().stop().destroy();
		return start(null);
	}

	static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	static List<String> texts(GridView grid, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			texts.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	static Menu toolbarMenu(StartActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
	}

	static void menu(StartActivity activity, int id) {
		activity.onOptionsItemSelected(toolbarMenu(activity).findItem(id));
		Host.settle();
	}

	/** Checks the album at position, which opens the action mode, and runs the action item. */
	static void act(StartActivity activity, int position, int action) {
		if (position >= 0)
			grid(activity).setItemChecked(position, true);
		Host.settle();
		StartActivity.actionMode.getMenu().performIdentifierAction(action, 0);
		Host.settle();
	}

	/** In a folder browser dialog, goes into the named folder. */
	static void into(AlertDialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.fclistview);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) list.getAdapter();
		int position = adapter.getPosition(name);
		list.performItemClick(adapter.getView(position, null, list), position, position);
	}

	/** Presses the dialog's positive button. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Answers the activity's last request for a result, as the system picker does. */
	static void answer(StartActivity activity, int requestCode, Uri data) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(data));
		Host.settle();
	}

	/**
	 * Sets or clears the file's immutable flag: then not even root deletes it or writes into it, as
	 * on an SD card that the app may not write directly.
	 */
	static void lock(File file, boolean on) throws Exception {
		assertEquals(0, new ProcessBuilder("chattr", on ? "+i" : "-i", file.getPath()).inheritIO().start().waitFor());
	}

	static void click(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
				grid.getItemIdAtPosition(position));
		Host.settle();
	}
}
