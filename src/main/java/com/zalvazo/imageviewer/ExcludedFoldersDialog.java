/*
 * Shows a checklist of excluded image folders and writes back a new exclusion filter for the
 * folders the user leaves unchecked. The filter string is a run of clauses such as "and bucket_id
 * <> 'x' ". It is rewritten into an OR of equalities to query the excluded buckets from the media
 * store. Checked rows are dropped from the rebuilt filter, which is then stored on the activity
 * before reloadBuckets runs.
 */
package com.zalvazo.imageviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvazo.aa_image_viewer.R;

import java.util.ArrayList;
import java.util.List;

public class ExcludedFoldersDialog {
	
	/**
	 * Must be set before the Restore button is pressed; while it is null, the user's choice is
	 * discarded.
	 */
	public StartActivity activity = null;

	String showExcludedFoldersDialog(Context context, String restoreEx,
			Cursor imgCursor) {
		final List<String> displayNames = new ArrayList<String>();
		final List<String> displayIds = new ArrayList<String>();
		final String exFilter = restoreEx;
		String init_columns[] = { "bucket_id", "_id", "_data",
				"count(bucket_id) as BkCount", "bucket_display_name",
				"orientation" };

		// Turn the exclusion filter into a query that selects the excluded buckets
		if (exFilter != null) {
			// For example, "and bucket_id <> '5' and bucket_id <> '9' " becomes "or bucket_id =
			// '5' or bucket_id = '9' ", and substring(3) drops the leading "or ". The "1) and ("
			// at the start and ")GROUP BY 1,(1" at the end balance the parentheses placed around
			// the selection, which makes the query return one row per bucket_id.
			final String selection = "1) " + "and ("
					+ exFilter.replace("<>", "=").replace("and", "or")
							.substring(3) + ")" + "GROUP BY 1,(1";
			final Cursor fbCursor = context.getApplicationContext()
					.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							init_columns, selection, null,
							ImageColumns.BUCKET_DISPLAY_NAME);
			// Names and ids are added in the same order, so list position j maps to displayIds
			// entry j.
			for (int i = 0; i < fbCursor.getCount(); i++) {
				fbCursor.moveToPosition(i);
				displayNames.add(fbCursor.getString(fbCursor
						.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)));
				displayIds.add(fbCursor.getString(fbCursor
						.getColumnIndex(ImageColumns.BUCKET_ID)));
			}
			fbCursor.close();
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_multiple_choice, displayNames);

		final ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.menu_excluded_folders);
		builder.setNegativeButton(context.getResources().getString(
				R.string.Txt_Cancel), null);
		builder.setPositiveButton(context.getResources().getString(
				R.string.Txt_Restore), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Folders left unchecked stay excluded
				String newFilter = "";
				// With ids 5 and 9 and only the first row checked, newFilter becomes "and
				// bucket_id <> '9' ". If every row is checked, it is "" and nothing stays
				// excluded.
				for (int j = 0; j < displayIds.size(); j++) {
					if (!listView.getCheckedItemPositions().get(j)) {
						newFilter += "and " + ImageColumns.BUCKET_ID
								+ " <> '" + displayIds.get(j) + "' ";
					}
				}
				if (activity != null) {
					activity.excludedFolders = newFilter;
					// Uses the same parenthesis wrapping as the query above, so buckets stay
					// grouped with only the new exclusions applied.
					activity.selectionClause = "1) " + newFilter + "GROUP BY 1,(1";
					activity.reloadBuckets();
				}		
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setView(listView);
		dialog.show();

		return null;
	}
}
