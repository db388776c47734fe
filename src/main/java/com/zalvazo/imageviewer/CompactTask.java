/*
 * Copies, moves or deletes the images checked in a grid on a background thread, either one image
 * per checked position or every image in each checked bucket. `mode` 1 copies, 2 moves and 0
 * deletes, into or from `destination`. `process` reruns the grid's media-store query so that
 * cursor rows line up with grid positions, reads all ids first, then works through the checked
 * ones and publishes progress text that `onProgressUpdate` shows in the shared static dialog. On
 * API 21+, when a plain `File` operation leaves no result, the code retries through `DocumentFile`
 * under a tree URI stored as "SDRoot" in the "ListOptions" preferences. Each removed image also
 * loses its media-store row and four cached thumbnail files named after its id. `showRenameDialog`
 * is a separate UI-thread path that renames the first checked image.
 */
package com.zalvazo.imageviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.provider.DocumentFile;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvazo.aa_image_viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CompactTask extends AsyncTask<Void, String, Void> {
	
	/**
	 * Source of the checked positions. Its indices must match the rows returned by the query built
	 * from `projection`, `selection` and `sortOrder`.
	 */
	public ZoomGrid grid;
	Cursor cursor;
	
	/**
	 * Denominator in single-image progress text such as "3/10". It is not computed here, so it
	 * must be set before `execute`.
	 */
	public int total;
	/**
	 * Together with `projection`, these must reproduce the grid's own query; otherwise checked
	 * positions point at the wrong images. The constructor does not set them.
	 */
	String selection, sortOrder;
	String[] projection;
	Context context;
	/**
	 * Last failure text, shown as a toast in `cleanup`. A later error overwrites an earlier one.
	 */
	String destination, errorMessage;
	/**
	 * 0 deletes, 1 copies, 2 moves. Any other value makes `process` do nothing.
	 */
	int mode;
	/**
	 * When `useFolders` is set, a bucket copy or move goes into a subfolder named after the
	 * bucket; otherwise every file lands directly in `destination`.
	 */
	boolean byBucket, done, useFolders;
	/**
	 * Static, so `updateProgress` and `cleanup` reach the dialog that `showProgress` opened.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Most recently constructed task. It is cleared in `cleanup`, `onCancelled` and
	 * `showRenameDialog`, and `showProgress` reads its context.
	 */
	static CompactTask instance;
	/**
	 * Set by `restoreSdRoot` and read by `getDocumentFile`, so `restoreSdRoot` has to succeed
	 * before any document lookup can return a folder.
	 */
	DocumentFile sdRootDoc;

	public CompactTask(Context context, String destination, Cursor c, int mode, boolean byBucket) {
		this.context = context;
		this.destination = destination;
		this.mode = mode;
		this.byBucket = byBucket;
		done = false;
		instance = this;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// All work runs on the background thread. `process` returns null, and `onPostExecute`
		// ignores its result.
		process(params);
		return null;
	}



	protected Void process(Void... params) {

		int i, d, p, t;
		String id;

		// Same query as the grid, so row i here is grid position i.
		cursor = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

		t = cursor.getCount();
		id = "";
		String[] ids = new String[t];
		boolean[] positions = new boolean[t];

		// Copies the checked flags into a plain array sized to the cursor. Grid positions at or
		// beyond the row count are ignored.
		for (i=0; i<t; i++) {
			if (grid.getCheckedItemPositions().get(i) == true) {
				positions[i] = true;
			}
		}

		// Ids are read up front, so the loops below only need the array. Buckets are keyed by
		// BUCKET_ID and single images by _ID.
		if (byBucket) {
			for (i=0; i<t; i++) {
				cursor.moveToPosition(i);
				id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
				ids[i] = id;
			}
		}
		else {
			for (i=0; i<t; i++) {
				cursor.moveToPosition(i);
				id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				ids[i] = id;
			}
		}


		if (byBucket) {
			if ((mode == 1) || (mode == 2)) {
				// d is the number of checked buckets and p the 1-based count of those handled so
				// far; both appear as "(p/d)" in the progress text.
				d = grid.getCheckedItemCount();
				p = 0;

				for (i=0; i<t; i++) {

					if (positions[i] == true) {

						// Cancellation is checked between buckets. A bucket already started also
						// stops early, because `moveBucket` and `deleteBucket` check it too.
						if (this.isCancelled()) {
							break;
						}

						id = ids[i];
						p++;

						moveBucket(id, p, d);
					}

				}

			}

			if (mode == 0) {
				d = grid.getCheckedItemCount();
				p = 0;

				for (i=0; i<t; i++) {
					if (positions[i] == true) {

						if (this.isCancelled()) {
							break;
						}

						id = ids[i];
						p++;

						deleteBucket(id, p, d);
					}
				}
			}
		}
		else {

			if ((mode == 1) || (mode == 2)) {
				p = 0;
				for (i=0; i<t; i++) {
					if (positions[i] == true) {

						if (this.isCancelled()) {
							break;
						}

						p++;

						// Progress for single images, e.g. p=3 and total=10 gives "3/10"; the
						// separator character is '/' on Android.
						publishProgress(String.valueOf(p)+File.separatorChar+String.valueOf(total));
						moveImageById(ids[i]);
					}
				}
			}

			if (mode == 0) {
				p = 0;
				for (i=0; i<t; i++) {
					if (positions[i] == true) {

							if (this.isCancelled()) {
								break;
							}

						p++;

						//Delete image
						publishProgress(String.valueOf(p)+File.separatorChar+String.valueOf(total));

						deleteById(ids[i]);
					}
				}
			}

		}


		return null;
	}


	/**
	 * Copies or moves every image in one bucket into `destination`, or into a subfolder named
	 * after the bucket. Returns 0 if the query fails or the subfolder cannot be resolved on the SD
	 * root, otherwise 1.
	 */
	int moveBucket(String id, int p, int d) {

		String nm, fileName, sourcePath = null;
		File sourceFile, destinationFile, destinationFolder;
		Cursor c;
		long fileSize;
		String[] projection = { 
				ImageColumns._ID, 
				ImageColumns.DATA,
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.DISPLAY_NAME};

		String selection = ImageColumns.BUCKET_ID +" = ?";
		c = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[] { id }, null);

		if (c == null)
			return 0;

		int t = c.getCount();
		c.moveToFirst();

		// The bucket display name is read from the first row and used as the subfolder name for
		// the whole bucket.
		nm = c.getString(c.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));

		if (!useFolders) {
			// With an empty nm the path becomes destination + "//" + fileName, which `File`
			// collapses to destination/fileName.
			nm = "";
		}


		for (int i=0 ; i<t; i++) {
			c.moveToPosition(i);


			if (this.isCancelled()) {
				break;
			}

			// Get absolute path
			sourcePath = c.getString(c.getColumnIndex(ImageColumns.DATA));
			// Last path segment, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg".
			fileName = sourcePath.substring(sourcePath.lastIndexOf(File.separatorChar)+1);
			sourceFile = new File(sourcePath);

			// Create a new File object for each file in the given directory.
			destinationFile = new File(destination+File.separatorChar+nm+File.separatorChar+fileName);
			destinationFolder = new File(destination+File.separatorChar+nm);

			// Size is taken before the move so the result can be checked afterwards.
			fileSize = sourceFile.length();

			publishProgress("("+String.valueOf(p)+File.separatorChar+String.valueOf(d)+") "+String.valueOf(i+1)+File.separatorChar+String.valueOf(t));

			try {
				// An existing destination file is skipped, never overwritten.
				if (!destinationFile.exists()) {
					if (useFolders) {
						destinationFolder.mkdir();
						// `mkdir` did not create the folder, so on API 21+ the code creates it
						// through the stored SD tree instead; without a stored root nothing more
						// is tried.
						if (!destinationFolder.exists() && (Build.VERSION.SDK_INT >= 21)) {
							DocumentFile fDoc = DocumentFile.fromFile(new File(destination));
							boolean r = restoreSdRoot(fDoc);
							if (r) {
								fDoc = getDocumentFile(destination);
								if (fDoc == null) {
									c.close();
									return 0;
								}

								fDoc = fDoc.createDirectory(nm);	
							}
						}
					}

					if (sourceFile.getPath() != destinationFile.getPath()) {
						if (!sourceFile.equals(destinationFile) && (mode == 1)) {
							copyFile(sourceFile, destinationFile, destination + File.separatorChar + nm, fileName);
						}

						if (!sourceFile.equals(destinationFile) && (mode == 2)) {
							moveFile(sourceFile, destinationFile, destination + File.separatorChar + nm, fileName);

							// The source's media row and file are removed only when the
							// destination size equals the original, so a partial copy keeps the
							// source. `deleteImage` reads the cursor's current row.
							if (destinationFile.length() == fileSize) {
								deleteImage(c, null);
							}
						}
					}

				}
			} catch (IOException e) {
				// Prefers the underlying cause's message when there is one.
				errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
				e.printStackTrace();
			}
		}
		
			// After a move, the folder holding the last processed file is deleted. `File.delete`
			// removes a directory only when it is empty, so a folder with leftovers stays.
			if (mode == 2) {
				sourcePath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separatorChar));
				sourceFile = new File(sourcePath);
				sourceFile.delete();
			}

		if (c != null) {
			c.close();

		}
		return 1;
	}



	/**
	 * Creates `destinationFile`, opens a plain stream or, failing that, a document stream under
	 * the SD root. It then copies in 1 KB chunks and asks the media scanner to index the result.
	 */
	public void copyFile(File sourceFile, File destinationFile, String destination, String fileName) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		int length;
		try {
			// Failure here is ignored on purpose; the existence check below decides whether to use
			// the document route.
			destinationFile.createNewFile();
		}
		catch ( IOException e ) {
		}

		// SD card access workaound
		if (!destinationFile.exists() && (Build.VERSION.SDK_INT >= 21)) {
			DocumentFile fDoc = DocumentFile.fromFile(new File(destination));
			boolean r = restoreSdRoot(fDoc);
			if (r) {
				fDoc = getDocumentFile(destination);
				if (fDoc != null)
					fDoc = fDoc.createFile("image/*", fileName);
				if (fDoc == null) {
					// No document could be created, so the method returns without copying or
					// scanning.
					return;
				}

				out = context.getApplicationContext().getContentResolver().openOutputStream(fDoc.getUri());
			}
		}

  	    // Still null when the plain file exists, when the API is below 21, or when no SD root is
  	    // stored.
  	    if (out == null)
  	    	out = new FileOutputStream(destinationFile);

		try {
			in = new FileInputStream(sourceFile);
			//transfer bytes from in to out
			byte[] buf = new byte[1024];

			// `read` returns -1 at end of stream, which ends the loop.
			while ((length = in.read(buf)) > 0) {
				out.write(buf, 0, length);
			}
		}
		finally {
			if (in != null)
				in.close();
			out.close();
		}

		MediaScannerConnection.scanFile(context.getApplicationContext(),
				new String[] { destinationFile.toString() }, null, null);

		return;
	}



	/**
	 * Tries a rename first, and falls back to a copy when the rename fails. The copy leaves the
	 * source in place; callers remove it after checking the size.
	 */
	public void moveFile(File sourceFile, File destinationFile, String destination, String fileName) throws IOException {

		boolean success = sourceFile.renameTo(destinationFile);
		if(!success){
			copyFile(sourceFile, destinationFile, destination, fileName);
		}

		MediaScannerConnection.scanFile(context.getApplicationContext(),
				new String[] { destinationFile.toString() }, null, null);

		return;
	}



	/**
	 * Deletes one image by media id: the file (directly or through the SD tree), then its media
	 * row and cached thumbnails. Always returns 1 once the query succeeds.
	 */
	public int deleteById(String id) {
		File f;
		Cursor c;
		String id2, nm;
		String[] projection = { 
				ImageColumns._ID, 
				ImageColumns.DATA,
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.DISPLAY_NAME};

		String selection = ImageColumns._ID +" = ?";
		Uri uri;


		c = context.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[] { id }, null);

		if (c == null)
			return 0;

		c.moveToFirst();

		id2 = c.getString(c.getColumnIndex(ImageColumns._ID));
		nm = c.getString(c.getColumnIndex(ImageColumns.DATA));
		uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id2);

		String thumbnailPrefix = context.getApplicationContext().getCacheDir().getPath()
				+ File.separatorChar + id2;

		f = new File(nm);
		// A direct delete is tried first; the document route below runs only if the file survived.
		if (f.exists()) {
			f.delete();
		}

		// Stays true unless a document delete ran, after which it records whether the document
		// still exists.
		boolean result = true;
		// SD card access workaound
		if (f.exists() && (Build.VERSION.SDK_INT >= 21)) {
			DocumentFile fDoc = DocumentFile.fromFile(f);
			boolean r = restoreSdRoot(fDoc);
			if (r) {
				fDoc = getDocumentFile(f.toString());
				if (fDoc != null) {
					fDoc.delete();
					result = fDoc.exists();

				}
			}
		}



		// The file still exists and the document route did not remove it, so the code rescans it
		// and reports "Permission denied". Otherwise the media row and thumbnails are removed.
		if (f.exists() && result) {
			// SD card access workaound
			MediaScannerConnection.scanFile(context.getApplicationContext(),
					new String[] { nm }, null, null);
			errorMessage = "Permission denied";
		}
		else {		

			context.getApplicationContext().getContentResolver().delete(uri, null, null);

			// Thumbnails are cached as <cacheDir>/<id>-LDT.img and so on, one file per size
			// suffix.
			new File(thumbnailPrefix+"-LDT.img").delete();
			new File(thumbnailPrefix+"-SDT.img").delete();
			new File(thumbnailPrefix+"-XLT.img").delete();
			new File(thumbnailPrefix+"-SMT.img").delete();
		}

		if (c != null) {
			c.close();

		}
		return 1;
	}

	/**
	 * Loads the stored SD tree URI into `sdRootDoc` and returns whether one was stored. The
	 * argument is not read.
	 */
	public boolean restoreSdRoot(DocumentFile f) {
		String path;

		SharedPreferences prefs = context.getSharedPreferences("ListOptions", Context.MODE_PRIVATE);
		path = prefs.getString("SDRoot", null);

		if (path != null) {
			sdRootDoc = DocumentFile.fromTreeUri(context.getApplicationContext(),
					Uri.parse(path));

			return true;
		}

		return false;
	}

	/**
	 * Maps a file path to a `DocumentFile` below `sdRootDoc` by walking the segments of its
	 * canonical path. For example "/storage/VOL/DCIM/a.jpg" is looked up as DCIM, then a.jpg.
	 * Returns null if any segment is missing or no root is set.
	 */
	public DocumentFile getDocumentFile(String filePath) {
		File f = new File(filePath);
		DocumentFile sdFolder = sdRootDoc;
		String[] sp;

		if (sdFolder != null) {
			try {
				sp = f.getCanonicalPath().split("" + File.separatorChar);
			} catch (IOException e) {
				e.printStackTrace();
				sp = null;
			}

			// Skip the leading empty part, "storage" and the volume name
			for (int i = 3; i < sp.length; i++) {

				DocumentFile newFolder = sdFolder.findFile(sp[i]);

				if (newFolder == null) {
					return null;
				}
				else {
					sdFolder = newFolder;
				}
			}

		}

		return sdFolder;
	}

	/**
	 * Deletes one image identified either by the cursor's current row or by a given id. Returns 0
	 * only when both arguments are null.
	 */
	public int deleteImage(Cursor cursor, String imageId) {

		if ((cursor != null) || (imageId != null)) {
		File f;
		// Without a cursor, nm keeps the given value, which then also serves as the file path
		// checked below.
		String id, nm = imageId;

		if (cursor != null) {
			id = (cursor.getString(cursor.getColumnIndex(ImageColumns._ID)));
			nm = cursor.getString(cursor.getColumnIndex(ImageColumns.DATA));
		}
		else {
			// Without a cursor the given value is used as the media id
			id = imageId;
		}

		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);		
		String thumbnailPrefix = context.getApplicationContext().getCacheDir().getPath()
				+ File.separatorChar + id;

		f = new File(nm);
		if (f.exists()) {
			f.delete();
		}

		boolean result = true;
		// SD card access workaound
		if (f.exists() && (Build.VERSION.SDK_INT >= 21)) {
			DocumentFile fDoc = DocumentFile.fromFile(f);
			boolean r = restoreSdRoot(fDoc);
			if (r) {
				fDoc = getDocumentFile(f.toString());
				if (fDoc != null) {
					fDoc.delete();
					result = fDoc.exists();
				}

			}
		}


		if (f.exists() && result) {
			// SD card access workaound
			MediaScannerConnection.scanFile(context.getApplicationContext(),
					new String[] { nm }, null, null);
			errorMessage = "Permission denied";
		}
		else {

			context.getApplicationContext().getContentResolver().delete(uri, null, null);

			new File(thumbnailPrefix+"-LDT.img").delete();
			new File(thumbnailPrefix+"-SDT.img").delete();
			new File(thumbnailPrefix+"-XLT.img").delete();
			new File(thumbnailPrefix+"-SMT.img").delete();
		}

		return 1;
		}
		return 0;
	}

	/**
	 * Deletes every image in one bucket the same way `deleteById` does, with "(p/d) i/t" progress.
	 * It then removes the bucket folder if it is empty. Returns 0 if the query fails or an
	 * undeletable file cannot be found in the SD tree.
	 */
	public int deleteBucket(String id, int p, int d) {


		int i;
		String id2, nm;
		File f;
		Cursor c;

		String[] projection = { 
				ImageColumns._ID, 
				ImageColumns.DATA,
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.DISPLAY_NAME};
		String selection = ImageColumns.BUCKET_ID+" = ?";
		Uri uri;

		c = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[] { id }, null);


		if (c == null)
			return 0;

		String thumbnailPrefix;
		int t = c.getCount();

		for (i=0; i<t; i++) {

			if (this.isCancelled()) {
				break;
			}

			// Progress for bucket 2 of 5 at image 4 of 12 reads "(2/5) 4/12".
			publishProgress("("+String.valueOf(p)+File.separatorChar+String.valueOf(d)+") "+String.valueOf(i+1)+File.separatorChar+String.valueOf(t));
			c.moveToPosition(i);
			id2 = (c.getString(c.getColumnIndex(ImageColumns._ID)));
			nm = c.getString(c.getColumnIndex(ImageColumns.DATA));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id2);
			thumbnailPrefix = context.getApplicationContext().getCacheDir().getPath()
					+ File.separatorChar + id2;

			f = new File(nm);
			if (f.exists()) {
				f.delete();
			}

			boolean result = true;
			// SD card access workaound 
			if (f.exists() && (Build.VERSION.SDK_INT >= 21)) {
				DocumentFile fDoc = DocumentFile.fromFile(f);
				boolean r = restoreSdRoot(fDoc);
				if (r) {
					fDoc = getDocumentFile(f.toString());
					// A file that cannot be found in the SD tree stops the whole bucket; images
					// not yet handled keep their rows.
					if (fDoc == null) {
						c.close();
						return 0;
					}
					fDoc.delete();
					result = fDoc.exists();

				}
			}


			if (f.exists() && result) {
				// SD card access workaound
				MediaScannerConnection.scanFile(context.getApplicationContext(),
						new String[] { nm }, null, null);
				errorMessage = "Permission denied";
			}
			else {

				context.getApplicationContext().getContentResolver().delete(uri, null, null);

				new File(thumbnailPrefix+"-LDT.img").delete();
				new File(thumbnailPrefix+"-SDT.img").delete();
				new File(thumbnailPrefix+"-XLT.img").delete();
				new File(thumbnailPrefix+"-SMT.img").delete();
			}

		}

		// After the loop the cursor sits on the last row it visited, and that row's parent folder
		// is the one checked for emptiness.
		if (t > 0) {
			nm = c.getString(c.getColumnIndex(ImageColumns.DATA));
			nm = nm.substring(0, nm.lastIndexOf(File.separatorChar));
			f = new File(nm);
			if (f.listFiles().length == 0) {
				f.delete();
			}

			// SD card access workaound
			if (f.exists() && (Build.VERSION.SDK_INT >= 21)) {
				DocumentFile fDoc = DocumentFile.fromFile(f);
				boolean r = restoreSdRoot(fDoc);
				if (r) {
					fDoc = getDocumentFile(f.toString());
					// The document fallback deletes the folder only when it has no children.
					if ((fDoc != null) && (fDoc.listFiles().length == 0)) {
						fDoc.delete();
					}
				}
			}

		}

		if (c != null) {
			c.close();

		}
		return 1;
	}



	/**
	 * Opens a dialog to rename the first checked image in its own folder. Returns false if the
	 * lookup query fails; otherwise the dialog is shown and the rename happens in the OK handler.
	 */
	public boolean showRenameDialog(String strTitle) {

		AlertDialog.Builder build;
		AlertDialog alert;

		// Clearing `instance` detaches this object from the task bookkeeping, since no background
		// work runs on this path.
		instance = null;

		build = new AlertDialog.Builder(this.context);
		final EditText txtName = new EditText(this.context);
		txtName.setSingleLine();

		int index = 0;
		// Finds the first checked grid position; that row's id is then read from the re-run grid
		// query.
		for (index = 0; index < grid.getCount(); index++) {
			if (grid.getCheckedItemPositions().get(index) == true)
				break;
		}

		cursor = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection,
						selection,
						null,
						sortOrder);


		cursor.moveToPosition(index);

		final String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));

		String[] projection = { 
				ImageColumns._ID, 
				ImageColumns.DATA,
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.DISPLAY_NAME};
		String selection = ImageColumns._ID+" = ?";
		Cursor c;

		c = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[] { id }, null);

		if (c == null)
			return false;

		c.moveToFirst();

		final String filePath = c.getString(c.getColumnIndex(ImageColumns.DATA));

		String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar)+1);

		txtName.setText(fileName);

		if (c != null) {
			c.close();

		}

		if (this.cursor != null) {
			this.cursor.close();

		}

		int lastIndex = fileName.lastIndexOf(".");

		// Preselects the name up to the extension. For "a.jpg" that is 0 to 1; a name with no
		// extension is selected whole.
		txtName.setSelection(0, lastIndex >= 0 ? lastIndex : fileName.length());

		build.setNegativeButton(context.getResources().getString(R.string.Txt_Cancel), null);
		build.setPositiveButton(context.getResources().getString(R.string.Txt_OK), new DialogInterface.OnClickListener() {


			@Override     
			public void onClick(DialogInterface dialog, int whichButton) {

				File originFile;	
				File targetFile;

				boolean renamedByDocument = false;
				long fileSize = 0;
				String newName;

				// Keeps the original folder and replaces only the last segment with the typed
				// text.
				newName = filePath.substring(0, filePath.lastIndexOf(File.separatorChar))+File.separatorChar+
						txtName.getText();

				originFile = new File(filePath);		
				targetFile = new File(newName);

				// Plain rename first; the document rename below runs only if the target does not
				// exist afterwards.
				originFile.renameTo(targetFile);

				// SD card access workaound
				if (!targetFile.exists()  && (Build.VERSION.SDK_INT >= 21)) {
					DocumentFile fDoc = DocumentFile.fromFile(originFile);
					boolean r = restoreSdRoot(fDoc);
					if (r) {
						fDoc = getDocumentFile(originFile.toString());
						if (fDoc != null) {
							fDoc.renameTo(txtName.getText().toString());

							// Size from the document after the rename; it is used below because
							// `targetFile` may not reflect a document rename.
							fileSize = fDoc.length();

							renamedByDocument = true;
						}
					}
				}

				if (!targetFile.exists()) {
					Toast.makeText(context, "Permission denied or invalid file name", Toast.LENGTH_SHORT).show();
				}

				MediaScannerConnection.scanFile(context.getApplicationContext(),
						new String[] { targetFile.toString() }, null, null);

				// The old media row is removed when the target has content and the origin is gone,
				// or when the document rename ran; the scan above registers the new name.
				if ((((targetFile.length() > 0)  || (fileSize > 0)) && !originFile.exists()) || (renamedByDocument)) {
					deleteImage(null, id);
				}

				return;

			}
		});

		build.setTitle(strTitle);
		build.setView(txtName);

		alert = build.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();



		return true;
	}

	int moveImageById(String id) {
		String fileName, sourcePath;
		File sourceFile, destinationFile;
		long fileSize;
		Cursor c;

		String[] projection = { 
				ImageColumns._ID, 
				ImageColumns.DATA,
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.DISPLAY_NAME};

		String selection = ImageColumns._ID +" = ?";
		c = context.getApplicationContext().getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[] { id }, null);

		if (c == null)
			return 0;

		c.moveToFirst();

		c.getString(c.getColumnIndex(ImageColumns._ID));

		// Get absolute path
		sourcePath = c.getString(c.getColumnIndex(ImageColumns.DATA));
		fileName = sourcePath.substring(sourcePath.lastIndexOf(File.separatorChar)+1);
		sourceFile = new File(sourcePath);

		destinationFile = new File(destination+File.separatorChar+fileName);

		fileSize = sourceFile.length();

		try {
			if (!destinationFile.exists()) {

				if (sourceFile.getPath() != destinationFile.getPath()) {
					if (!sourceFile.equals(destinationFile) && (mode == 1)) {
						copyFile(sourceFile, destinationFile, destination, fileName);
					}

					if (!sourceFile.equals(destinationFile) && (mode == 2)) {
						moveFile(sourceFile, destinationFile, destination, fileName);

						if (destinationFile.length() == fileSize) {
							deleteImage(c, null);
						}
					}
				}

			}
		} catch (IOException e) {
			errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			e.printStackTrace();
		}


		if (c != null) {
			c.close();

		}
		return 1;
	}

	@Override
	protected void onPreExecute() {
		// Static flags on both activities are cleared before the dialog appears.
		StartActivity.actionModeActive = false;
		MainActivity.actionModeActive = false;
		showProgress();
	}

	public void showProgress() {

		// The dialog is cancelable; cancelling it calls `cancel(true)`, which the loops check
		// between items.
		instance.progressDialog = ProgressDialog.show(this.instance.context, null,
				this.instance.context.getResources().getString(R.string.Txt_Compacting), true, true,
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CompactTask.this.cancel(true);
			}
		});
	}

	/**
	 * Appends the progress text to the localized "compacting" message.
	 */
	protected void updateProgress(String... values) {
		if (this.progressDialog != null)
			this.progressDialog.setMessage(context.getResources().getString(R.string.Txt_Compacting)+" "+values[0]);

	}


	@Override
	protected void onPostExecute(Void result) {

		cleanup(result);

	}

	/**
	 * Dismisses the dialog, ends any open action mode, shows the last error, then clears
	 * `instance` and closes the grid cursor.
	 */
	protected void cleanup(Void result) {
		if (progressDialog != null)
			progressDialog.dismiss();


		if (StartActivity.actionMode != null) {
			StartActivity.actionMode.finish();
		}

		if (MainActivity.actionMode != null) {
			MainActivity.actionMode.finish();

		}


		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}

		instance = null;
		if (cursor != null) {
			cursor.close();

		}
		return;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		updateProgress(values);
		return;
	}

	@Override
	protected void onCancelled() {
		if (StartActivity.actionMode != null) {
			StartActivity.actionMode.finish();
		}

		if (MainActivity.actionMode != null) {
			MainActivity.actionMode.finish();

		}

		instance = null;
		if (cursor != null) {
			cursor.close();

		}
		return;
	}
}
