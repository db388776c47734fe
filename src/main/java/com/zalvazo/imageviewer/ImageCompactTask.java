/*
 * Copies, moves or deletes the MediaStore images checked in a grid, one image at a time or a whole
 * bucket at a time, on a background thread with a cancellable progress dialog. The caller must set
 * the query fields (projection, selection, sortOrder), gridView, totalCount and useBucketName
 * before execute, because compactAll re-runs that query and matches checked grid positions to
 * cursor rows. Each checked row yields an image id or a bucket id, which is passed to
 * compactImage, compactBucket, deleteImage or deleteBucket according to mode. Progress text flows
 * through publishProgress into the dialog, and the last error is shown as a toast when the task
 * finishes. When File.delete cannot remove a file, the task reaches it through a tree URI kept in
 * shared preferences (sdRoot), which findDocumentByPath walks segment by segment.
 */
package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ImageCompactTask extends AsyncTask<Void, String, Void> {

	Context context;
	/**
	 * Set by the constructor and cleared in finishCompaction and onCancelled. showProgressDialog
	 * takes its context from here, so the dialog belongs to the most recently constructed task.
	 */
	static ImageCompactTask instance;
	boolean bucketMode;
	boolean running;
    String selection;
    String sortOrder;
    String[] projection;
	DocumentFile rootFolder;
    /**
     * 0 deletes, 1 copies into rootFolder, and 2 copies and then deletes the source once the sizes
     * match. Other values do nothing in compactAll.
     */
    int mode;
    /**
     * Used only as the denominator of the per-image progress text "n/totalCount". Nothing here
     * computes it.
     */
    public int totalCount;
    /**
     * When true, compactBucket creates a subfolder named after the bucket's display name under
     * rootFolder and copies into it.
     */
    boolean useBucketName;
    public  ZoomGrid gridView;
    public static ProgressDialog progressDialog;
    /**
     * Cursor over the caller's query, opened in compactAll and closed in finishCompaction or
     * onCancelled.
     */
    Cursor cursor;
    /**
     * Tree document restored from preferences. findDocumentByPath returns null while it is null.
     */
    DocumentFile sdRoot;
    /**
     * Holds only the most recent failure, because each later error overwrites it.
     */
    String errorMessage;

	public ImageCompactTask() {
	}

	public ImageCompactTask(Context context, DocumentFile rootFolder, Cursor cursor, 
			int mode, boolean bucketMode) {
		this.context = context;
		this.rootFolder = rootFolder;
		this.mode = mode;
		this.bucketMode = bucketMode;
		this.running = false;
				
		instance = this;
	}

	/**
	 * Looks up one image by _ID and copies it into rootFolder under the file name taken from its
	 * DATA path. In mode 2 it then deletes the original through deleteImage. It returns 0 only
	 * when the query gives no cursor; otherwise it returns 1, whatever the copy did.
	 */
	int compactImage(String imageId) {
		
		int result = 0;
		
		String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME};
		String selection = MediaStore.Images.Media._ID + " = '" + imageId + "'";

	    Cursor c = 
	    		context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    				projection, selection, null, null);
			
	    if (c == null) return 0;
		
		c.moveToFirst();
		
		String id = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
		String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		// Keeps the text after the last separator, so "/storage/emulated/0/DCIM/a.jpg" gives
		// "a.jpg".
		String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
		DocumentFile srcFile = DocumentFile.fromFile(new File(path));
		DocumentFile destFile = null;

		// A name that rootFolder.findFile already returns is skipped, so nothing there is overwritten.
		// The item still counts as done.
		if (rootFolder.findFile(name) == null) {
			destFile = rootFolder.createFile("image/*", name);	
			long srcFileSize = srcFile.length();

			try {
				if (!srcFile.equals(destFile)&& mode == 1)  copyFile(srcFile, destFile);

				if (!srcFile.equals(destFile) && mode == 2) {
					copyFile(srcFile, destFile);
					// The source is deleted only when destFile.length() equals srcFileSize, read before
					// the copy. A mismatch keeps both files.
					if (destFile.length() == srcFileSize) deleteImage(id);
				}

			} catch (IOException e) {
                // Prefers the cause's message, so a wrapped exception reports the underlying
                // reason.
                errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
				e.printStackTrace();
			}
		}

		if (c != null) 
			c.close();

		result = 1;

	    return result;
	}
		
	/**
	 * Copies or moves every image of one bucket. current and total are this bucket's place among
	 * the checked buckets and appear only in the progress text.
	 */
	int compactBucket(String id, int current, int total) {
		int result = 0;
		
		String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME};
		String selection = MediaStore.Images.Media.BUCKET_ID + " = '" + id + "'";
		
	    Cursor c = 
	    		context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    				projection, selection, null, null);
			
	    if (c == null) return 0;
		
		String path = null;
		
		c.moveToFirst();
		
		int bucketItemCount = c.getCount();

		String bucketName = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
		DocumentFile destFolder;

		if (useBucketName) destFolder =  rootFolder.createDirectory(bucketName);
		else destFolder = rootFolder;
		
		for (int i = 0; i < bucketItemCount; i++) {
			if (isCancelled()) break;
					
			c.moveToPosition(i);
			
			path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
			String imageId = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
			String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
			DocumentFile srcFile = DocumentFile.fromFile(new File(path));
			DocumentFile destFile = null;
			

			// A name that already exists in destFolder is skipped without publishing progress, so
			// the counter can jump. For example, "(2/3) 5/12" means bucket 2 of 3, image 5 of 12.
			if (destFolder.findFile(name) == null) {
				destFile = destFolder.createFile("image/*", name);
				long srcFileSize = srcFile.length();
				publishProgress("(" + String.valueOf(current) + File.separatorChar + String.valueOf(total) + ") " + 
						String.valueOf(i + 1) + File.separatorChar + String.valueOf(bucketItemCount));
				
				try {
					if (!srcFile.equals(destFile)&& mode == 1)  copyFile(srcFile, destFile);

					if (!srcFile.equals(destFile) && mode == 2) {					
						copyFile(srcFile, destFile);
						if (destFile.length() == srcFileSize) deleteImage(imageId);
					}

				} catch (IOException e) {
                    errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
					e.printStackTrace();
				}
			}
		}

		// After a move, the folder of the last image read (path still holds its DATA) is deleted
		// if it is now empty. For example, "/storage/emulated/0/DCIM/Trip/a.jpg" checks
		// "/storage/emulated/0/DCIM/Trip".
		if (mode == 2 && path != null) {
			path = path.substring(0, path.lastIndexOf(File.separatorChar));
			DocumentFile folder = DocumentFile.fromFile(new File(path));
			if (folder.listFiles().length == 0)	folder.delete();
		}		

		if (c != null) 
			c.close();
		
		result = 1;
		
	    return result;
	}

	/**
	 * Re-runs the caller's query and maps each checked grid position to an id. It then runs the
	 * copy, move or delete loop that fits bucketMode and mode.
	 */
	protected Void compactAll(Void... arg0) {	
	    int checkedItemCount;
    	String[] itemId;

	    cursor = 
	    		context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	    				projection, selection, null, sortOrder);	
			
	    int count = cursor.getCount();

		itemId = new String[count];
		
		
		// Grid position i is taken to be cursor row i. Positions the sparse array does not hold
		// read as false.
		boolean[] checked = new boolean[count];

		for (int i = 0; i < count; i++) {
			if (gridView.getCheckedItemPositions().get(i))  checked[i] = true;
		}	

		
		// Bucket mode reads BUCKET_ID and image mode reads _ID, so the caller's projection must
		// contain the matching column.
		if (bucketMode) {
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				itemId[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
			}
		}
		else {
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				itemId[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
		}
		
		if (bucketMode) {
			// Used as the "total" in compactBucket's and deleteBucket's "(n/total)" prefix. n
			// counts only the checked buckets reached so far.
			checkedItemCount = gridView.getCheckedItemCount();
			
			int n = 0;
			if (mode == 1 || mode == 2) {
				for (int i = 0; i < count; i++) {
			    	if (checked[i]) {
			    		// Cancellation is checked before each checked item. A bucket already
			    		// started stops at its own per-image check.
			    		if (isCancelled()) break;
			    		else {
				    		String id = itemId[i];		
			    			n++;
				    		compactBucket(id, n, checkedItemCount);					    		
			    		}
			    	}
			    }
			}


			if (mode == 0) {
				for (int i = 0; i < count; i++) {
			    	if (checked[i]) {
			    		if (isCancelled()) break;
			    		else {
				    		String id = itemId[i];		
			    			n++;
			    			deleteBucket(id, n, checkedItemCount);					    		
			    		}
			    	}
			    }
			}
		}
		else {
			int n = 0;

			if (mode == 1 || mode == 2) {
				for (int i = 0; i < count; i++) {
			    	if (checked[i]) {
			    		if (isCancelled()) break;
			    		else {
				    		String id = itemId[i];	
				    		n++;
				    		// For example, the third checked image out of totalCount 10 shows
				    		// "3/10". The progress is published before the work starts.
				    		publishProgress(String.valueOf(n) + File.separatorChar + String.valueOf(totalCount));
				    		compactImage(id);
			    		}		    		
			    	}
			    }
			}			

			if (mode == 0) {
				for (int i = 0; i < count; i++) {
			    	if (checked[i]) {
			    		if (isCancelled()) break;
			    		else {
				    		String id = itemId[i];		
				    		n++;
				    		publishProgress(String.valueOf(n) + File.separatorChar + String.valueOf(totalCount));
				    		deleteImage(id);					    		
			    		}
			    	}
			    }
			}
		}

		return null;
	}
	
	/**
	 * Shows an indeterminate, cancellable dialog. Cancelling it calls cancel(true), which makes
	 * the isCancelled checks stop the loops and routes completion to onCancelled instead of
	 * onPostExecute.
	 */
	public void showProgressDialog() {
			progressDialog = 
					ProgressDialog.show(instance.context, null, instance.context.getResources().getString(R.string.Txt_Compacting), true, true, 
				            new DialogInterface.OnCancelListener () {
								public void onCancel(DialogInterface dialog) {
									cancel(true);
								}
				            });
	}
	
 	/**
 	 * Streams the source into the destination through the content resolver 1 KB at a time. Both
 	 * streams are closed even when the copy fails, and the media scanner is told about the new
 	 * file afterwards.
 	 */
 	public void copyFile(DocumentFile src, DocumentFile dest) 
			throws IOException{
 		
		InputStream myInput = context.getApplicationContext().getContentResolver().openInputStream(src.getUri());
    		
		OutputStream myOutput = context.getApplicationContext().getContentResolver().openOutputStream(dest.getUri());

			byte[] buffer = new byte[1024];
    		int length;

			try {
				// The loop stops at end of stream, when read returns -1.
				while((length = myInput.read(buffer)) > 0){
					myOutput.write(buffer, 0, length);
				}
			} finally {
				myInput.close();
				myOutput.close();
			}
    		
    		// The copy is scanned so that the media store lists it, by the file path behind its
    		// document id: "primary:Pictures/a.jpg" on external storage, else on the removable volume.
    		String documentId = DocumentsContract.getDocumentId(dest.getUri());
    		// For example, a removable-volume id "XXXX-XXXX:DCIM/a.jpg" resolves to
    		// findRemovableStorageDir joined with "DCIM/a.jpg".
    		File volume = documentId.startsWith("primary:") ? Environment.getExternalStorageDirectory() : findRemovableStorageDir(context);
    		MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[] {new File(volume, documentId.substring(documentId.indexOf(':') + 1)).getPath()}, null,  null);
    		
    }


	/**
	 * Runs on the UI thread after a normal finish. It dismisses the dialog, ends the action modes
	 * of both activities, toasts the last error, clears instance and closes the cursor.
	 */
	protected void finishCompaction(Void result) {
		if (progressDialog != null) progressDialog.dismiss();
		if (StartActivity.actionMode != null) StartActivity.actionMode.finish();
	    if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
	    if (errorMessage != null) Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        instance = null;	    
	    if (cursor != null) cursor.close();
	}
	
	protected void updateProgress(String... message) {
		// Shows only the first message, appended after the "compacting" text.
		if (progressDialog != null) progressDialog.setMessage(context.getResources().getString(R.string.Txt_Compacting) + " " + message[0]);
	}
	
	/**
	 * True when any app-specific external directory lies on removable storage that is mounted.
	 * Null entries, which stand for unavailable volumes, are skipped.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean hasRemovableStorage(Context context) {
		
		boolean result = false;

		File[] dirs = context.getExternalFilesDirs(null);

		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])&&
				Environment.getExternalStorageState(dirs[i]).compareTo(Environment.MEDIA_MOUNTED) == 0) {
				result = true;
				break;
			}
		}
			return result;
	}
	
	/**
	 * Replaces this task's context, then resolves parentPath through the saved tree URI. It
	 * returns false when no URI is stored, the path cannot be walked, or createDirectory returns
	 * null.
	 */
	public boolean createFolder(Context context, String parentPath, String folderName) {
		this.context = context;
		
		boolean result = false;
		DocumentFile sdOrigin = DocumentFile.fromFile(new File(parentPath));

		if (restoreSdRoot(sdOrigin)) {
			DocumentFile parentFolder = findDocumentByPath(parentPath);

			if (parentFolder != null) {
				result = parentFolder.createDirectory(folderName) != null;
			}
		}

		return result;
	}

    /**
     * Reads the "SDRoot" key from the "ListOptions" preferences. It returns true whenever a URI
     * string is stored, whether or not access is still granted.
     */
    public boolean restoreSdRoot(DocumentFile sdOrigin) {
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences("ListOptions", Context.MODE_PRIVATE);
        String sdRootUri = pref.getString("SDRoot", null);

        if (sdRootUri != null) {
            sdRoot = DocumentFile.fromTreeUri(context.getApplicationContext(), Uri.parse(sdRootUri));
            result = true;
        }

        return result;
    }

	/**
	 * Deletes one image's file, first with File.delete and then, on API 21 or later, through the
	 * sdRoot document. It returns 0 only when the query gives no cursor, else 1.
	 */
	public int deleteImage(String imageId) {
	 	
		int result = 0;

		String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME};
		String selection = MediaStore.Images.Media._ID + " = '" + imageId + "'";

	    Cursor c = 
	    		context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    				projection, selection, null, null);
			
	    if (c == null) return 0;
		
		c.moveToFirst();
		
		String id = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
		String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		// Base name of the cached files for this image: the cache directory plus the image id. The
		// suffixes are appended below.
		String cacheFileName = context.getApplicationContext().getCacheDir().getPath() + File.separatorChar + id;
		
		File file = new File(path);
		
		if (file.exists()) file.delete();

		boolean failed = true;

		// The document route is tried only when the plain delete left the file in place.
		if (file.exists() && Build.VERSION.SDK_INT >= 21) {

			if (restoreSdRoot(DocumentFile.fromFile(file))) {
				DocumentFile imageFile = findDocumentByPath(file.toString());

				if (imageFile != null) {
					imageFile.delete();
					if (imageFile.exists()) {
						failed = true;
					}
					else {
						failed = false;
					}
				}
			}
		}
	
	
		
		// When the file is still present and failed is true, the path is rescanned and an error is
		// recorded. Any other outcome removes the MediaStore row and the four cached variants.
		if (file.exists() && failed) {
			MediaScannerConnection.scanFile(context.getApplicationContext(),  
					new String[] {path}, null, null);

            errorMessage = "Permission denied";
        }
		else {
			// Also runs when the file was already gone before this call, so stale MediaStore rows
			// are removed.
			context.getApplicationContext().getContentResolver().delete(contentUri, null, null);
			new File(cacheFileName + "-LDT.img").delete();
			new File(cacheFileName + "-SDT.img").delete();	
			new File(cacheFileName + "-XLT.img").delete();
			new File(cacheFileName + "-SMT.img").delete();			
		}
		
		if (c != null) 
			c.close();
		
		result = 1;
		
	    return result;

	}
	
	/**
	 * Deletes every image of a bucket. Unlike deleteImage, it removes each MediaStore row before
	 * touching the file and records no error.
	 */
	public int deleteBucket(String id, int current, int total) {

		int result = 0;

		String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME};
		String selection = MediaStore.Images.Media.BUCKET_ID + " = '" + id + "'";

	    Cursor c = 
	    		context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    				projection, selection, null, null);

	    if (c == null) return 0;

		int bucketItemCount = c.getCount();
		DocumentFile file2 = null;
		
		for (int i = 0; i < bucketItemCount; i++) {
			if (isCancelled()) break;

			publishProgress("(" + String.valueOf(current) + File.separatorChar + String.valueOf(total) + ") " + 
					String.valueOf(i + 1) + File.separatorChar + String.valueOf(bucketItemCount));
			
			c.moveToPosition(i);

			String imageId = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
			String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
			Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
						
			context.getApplicationContext().getContentResolver().delete(contentUri, null, null);

			String cacheFileName = context.getApplicationContext().getCacheDir().getPath() + File.separatorChar + imageId;

			File file = new File(path);
			if (file.exists()) {
				if (!file.delete()) {
					file2 = DocumentFile.fromFile(file);

					// The tree URI is restored lazily, the first time a plain delete fails, and
					// reused for later items.
					if (sdRoot == null) restoreSdRoot(file2);
					if (sdRoot != null) {
						file2 = findDocumentByPath(path);

						if (file2 != null && file2.exists()) file2.delete();
					}
				}
			}

			// A file that survived is rescanned so that its MediaStore row, deleted above, comes
			// back.
			if (file.exists())	MediaScannerConnection.scanFile(context.getApplicationContext(),  new String[] {path}, null, null);

			new File(cacheFileName + "-LDT.img").delete();
			new File(cacheFileName + "-SDT.img").delete();	
			new File(cacheFileName + "-XLT.img").delete();
			new File(cacheFileName + "-SMT.img").delete();
		}

		// file2 comes from the last item that took the SD-root route. Its parent folder is the one
		// checked for emptiness.
		if (bucketItemCount > 0  && file2 != null && file2.getParentFile() != null) {
			if (file2.getParentFile().listFiles().length == 0)  file2.getParentFile().delete();
		}
		
		if (c != null) c.close();
		result = 1;

		return result;
	}
	
	/**
	 * Finds the first app-specific external directory on mounted removable storage and returns its
	 * volume root. A match at index 0 returns null, as does no match at all.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public File findRemovableStorageDir(Context context) {
		File removableDir = null;
		int result = -1;

		File[] dirs = context.getExternalFilesDirs(null);

		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] != null && dirs[i].exists() && dirs[i].isDirectory() &&
					Environment.isExternalStorageRemovable(dirs[i])&&
					Environment.getExternalStorageState(dirs[i]).compareTo(Environment.MEDIA_MOUNTED) == 0) {
				result = i;
				break;
			}
		}
		if (result > 0) {
			// For example, "/storage/XXXX-XXXX/Android/data/pkg/files" splits into "", "storage",
			// "XXXX-XXXX", ..., which gives "/storage/XXXX-XXXX".
			String[] subs = dirs[result].toString().split("" + File.separatorChar);

			removableDir = new File(File.separatorChar + subs[1] + File.separatorChar + subs[2]);
		}

		return removableDir;
	}

	/**
	 * Resolves a file path to a document by walking down from sdRoot one child name at a time, so
	 * sdRoot must be the root of the path's volume. For example, "/storage/XXXX-XXXX/DCIM/a.jpg"
	 * looks up "DCIM" and then "a.jpg". The result is null when sdRoot is null or any segment is
	 * missing.
	 */
	public DocumentFile findDocumentByPath(String fullPath) {
		String[] subs = null;
		boolean fail = false;
		DocumentFile document = null;
		
		
		if (sdRoot != null) {
			File f = new File(fullPath);

			try {
				subs = f.getCanonicalPath().split("" + File.separatorChar);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// the first three parts are the empty root, the mount folder and the volume name

			document = sdRoot;

			for (int i = 3; i < subs.length; i++) {
				DocumentFile nextDocument = document.findFile(subs[i]);

				if (nextDocument != null) document = nextDocument;
				else {
					fail = true;
					break;
				}
			}
		}

		if (fail) {
			document = null;
		}

		return document;
	}
	
	/**
	 * Runs on the worker thread. All copying and deleting happens here.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		return compactAll(arg0);
	}
	
	@Override
    protected void onProgressUpdate(String... message) {
		updateProgress(message);
    }
	 
    protected void onPostExecute(Void result) {
    	finishCompaction(result);
    }
    
    /**
     * Runs on the UI thread before doInBackground. It clears both activities' action-mode flags,
     * then shows the dialog.
     */
    protected void onPreExecute() {
    	StartActivity.actionModeActive = false;
    	MainActivity.actionModeActive = false;

    	showProgressDialog();
    }
    
    /**
     * Does the same cleanup as finishCompaction, except that it neither dismisses the dialog nor
     * shows errorMessage.
     */
    protected void onCancelled() {
    	if (StartActivity.actionMode != null) StartActivity.actionMode.finish();
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
        instance = null;	    
        if (cursor != null)  cursor.close();
    }
}
