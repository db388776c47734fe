// Stands in for the platform's media provider (authority "media"): the images table behind
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI, kept in step with the image files on the storage
// volumes as the platform's media scanner keeps it. Host code; not part of the app.
package com.zalvazo.imageviewer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
				+ "_display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, "
				+ "orientation INTEGER, mime_type TEXT, last_modified INTEGER)");
		return true;
	}

	/** The row id of a ".../media/<id>" uri, or null for the table itself. */
	private static String itemId(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() == 4 ? segments.get(3) : null;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		scan();
		String id = itemId(uri);
		if (id != null) {
			selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = id;
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selectionArgs = args;
		}
		// The builder wraps the selection as "WHERE (selection)", as the platform's provider does.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("images");
		Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		return cursor;
	}

	/** The file behind an image row, for reading. Any other uri (the platform asks for others) has none. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = itemId(uri) == null ? null : query(uri, new String[] { "_data" }, null, null, null)) {
			if (c == null || !c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = itemId(uri);
		int count = id != null ? db.delete("images", "_id = ?", new String[] { id })
				: db.delete("images", selection, selectionArgs);
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return itemId(uri) == null ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.item/image";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert is not used by the app");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not used by the app");
	}

	/** Brings the table in step with the files: new files get rows, changed ones are re-read, vanished ones go. */
	private void scan() {
		Map<String, Long> known = new HashMap<String, Long>();
		try (Cursor c = db.rawQuery("SELECT _data, last_modified FROM images", null)) {
			while (c.moveToNext())
				known.put(c.getString(0), c.getLong(1));
		}
		for (File volume : Host.volumes())
			scan(volume, known);
		for (String path : known.keySet())
			db.delete("images", "_data = ?", new String[] { path });
	}

	private void scan(File dir, Map<String, Long> known) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory()) {
				scan(file, known);
				continue;
			}
			String mimeType = Host.mimeType(file.getName());
			if (mimeType == null)
				continue;
			Long modified = known.remove(file.getPath());
			if (modified != null && modified == file.lastModified())
				continue;
			ContentValues values = describe(file, mimeType);
			if (modified == null)
				db.insert("images", null, values);
			else
				db.update("images", values, "_data = ?", new String[] { file.getPath() });
		}
	}

	private static ContentValues describe(File file, String mimeType) {
		ContentValues values = new ContentValues();
		File parent = file.getParentFile();
		values.put("_data", file.getPath());
		values.put("_display_name", file.getName());
		// The platform's bucket id: the hash of the lower-cased parent folder path.
		values.put("bucket_id", parent.getPath().toLowerCase().hashCode());
		values.put("bucket_display_name", parent.getName());
		values.put("mime_type", mimeType);
		values.put("last_modified", file.lastModified());
		long taken = -1;
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			taken = exif.getDateTimeOriginal();
			if (taken < 0)
				taken = exif.getDateTime();
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
			}
		} catch (IOException e) {
			// not readable as EXIF: file time and no rotation
		}
		values.put("datetaken", taken >= 0 ? taken : file.lastModified());
		values.put("orientation", orientation);
		return values;
	}
}
