package com.zalvazo.imageviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;

/**
 * Deletes cache files whose image id is no longer in the media store. currentTask points to the
 * running task and is cleared when it finishes or is cancelled.
 */
class CacheCleanupTask extends AsyncTask<Void, String, Void> {
	public static CacheCleanupTask currentTask = null;
	public static ProgressDialog progressDialog = null;
	Context context = null;

    public CacheCleanupTask(Context context) {
        this.context = context;
        currentTask = this;
    }
    
    // Deletes cached files whose image id no longer exists in the media store
    protected Void cleanCache(Void... unused) {
        File fileList[] = (new File(context.getCacheDir().getPath())).listFiles();
        String whereStatement = "_id=";
        String MIDCOLUMNS[] = { MediaStore.Images.Media._ID };
        // Cancellation is checked before each file, so cancelling the dialog stops the work
        // between queries.
        for (int i = 0; (i < fileList.length) && (!isCancelled()); i++) {
        	String fileId = fileList[i].getName();
        	// A file name is treated as an image id followed by 8 more characters. For example, a
        	// 12-character name keeps its first 4 characters as the id. Shorter names are kept.
        	if (fileId.length() < 8) continue;
        	fileId = fileId.substring(0, fileId.length() - 8);
        	whereStatement = "_id=" + fileId;
        	// If the query throws an SQLiteException, the file is kept and the loop moves on to
        	// the next file.
        	try {
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MIDCOLUMNS,         /* The columns to return from the query */
                        whereStatement, /* The where clause */
                        null,          /* The values for the where clause */
                        null                         // * The sort order for the returned rows *
                        );
                // A null cursor also keeps the file. A file is deleted only when the id matches no
                // row.
                if (cursor != null) {
                	if (cursor.getCount() == 0) {
                		fileList[i].delete();
                	}
                	cursor.close();
                }
        	}
        	catch (SQLiteException e) {
        		
        	}
        	// This works out to 100*(i+1)/length, truncated. For example, the 3rd of 8 files gives
        	// 37, and the last file always gives 100.
        	int percentComplete = (int)(100f / ((float) fileList.length / (i + 1)));
        	publishProgress(String.valueOf(percentComplete) + "%");
        }
		return null;
    }
    
    public void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources()
				.getString(R.string.Txt_Compacting));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// After cancel, onCancelled runs instead of onPostExecute, so the dialog is
				// dismissed there.
				cancel(true);
			}
		});
		progressDialog.show();
    }
    
    protected void dismissAndReset(Void unused) {
    	if (progressDialog != null) {
            progressDialog.dismiss();
    	}
    	currentTask = null;    	
    }

    /**
     * values[0] is the percentage string sent by publishProgress.
     */
    protected void updateProgressMessage(String values[]) {
    	if (progressDialog != null) {
            progressDialog.setMessage(context.getResources()
                    .getString(R.string.Txt_Compacting) + " " + values[0]);
    	}
    }
    
	@Override
	protected Void doInBackground(Void... unused) {
		return cleanCache(unused);
	}
	
	@Override
	protected void onCancelled() {
		// kill dialog on cancel
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		currentTask = null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		dismissAndReset(unused);
	}	
	
	@Override
	protected void onPreExecute() {
		showProgress();
	}

	@Override
	protected void onProgressUpdate(String values[]) {
		updateProgressMessage(values);
	}
}
