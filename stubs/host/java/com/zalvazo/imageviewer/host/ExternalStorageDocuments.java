// Stands in for the platform's external storage documents provider
// (authority "com.android.externalstorage.documents"): the document trees of the storage volumes
// that DocumentFile.fromTreeUri and the app's SD-card route work on, over the real folders. Root
// "primary" is external storage; a removable volume added by Host gets a root named after its
// folder. Document ids are "<root>:<path relative to the root>". Host code; not part of the app.
package com.zalvazo.imageviewer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalStorageDocuments extends DocumentsProvider {

	public static final String AUTHORITY = "com.android.externalstorage.documents";

	private static final String[] ROOT_COLUMNS = { Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
			Root.COLUMN_DOCUMENT_ID };
	private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };

	@Override
	public boolean onCreate() {
		return true;
	}

	private static Map<String, File> roots() {
		Map<String, File> roots = new LinkedHashMap<String, File>();
		roots.put("primary", Environment.getExternalStorageDirectory());
		if (Host.removable != null)
			roots.put(Host.removable.getName(), Host.removable);
		return roots;
	}

	private static File fileFor(String documentId) throws FileNotFoundException {
		int colon = documentId.indexOf(':');
		File root = colon < 0 ? null : roots().get(documentId.substring(0, colon));
		if (root == null)
			throw new FileNotFoundException("No root for " + documentId);
		String path = documentId.substring(colon + 1);
		File file = path.isEmpty() ? root : new File(root, path);
		if (!file.exists())
			throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
		return file;
	}

	private static String idFor(String parentId, String name) {
		return parentId + (parentId.endsWith(":") ? "" : "/") + name;
	}

	private static void addRow(MatrixCursor cursor, String documentId, File file) {
		int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
				| (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR : Host.mimeType(file.getName());
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
				.add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream")
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
				.add(Document.COLUMN_SIZE, file.length())
				.add(Document.COLUMN_FLAGS, flags);
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
		for (Map.Entry<String, File> root : roots().entrySet())
			cursor.newRow().add(Root.COLUMN_ROOT_ID, root.getKey())
					.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
					.add(Root.COLUMN_TITLE, root.getValue().getName())
					.add(Root.COLUMN_DOCUMENT_ID, root.getKey() + ":");
		return cursor;
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		addRow(cursor, documentId, fileFor(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
			throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		// sortOrder is ignored in this stub: rows follow the order of File.listFiles, whereas the
		// platform provider can sort the listing.
		File[] children = fileFor(parentDocumentId).listFiles();
		if (children != null)
			for (File child : children)
				addRow(cursor, idFor(parentDocumentId, child.getName()), child);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	/** Creates the file or folder; a taken name becomes "name (1)", "name (2)"... as on the platform. */
	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName)
			throws FileNotFoundException {
		File parent = fileFor(parentDocumentId);
		int dot = displayName.lastIndexOf('.');
		String base = dot > 0 && !Document.MIME_TYPE_DIR.equals(mimeType) ? displayName.substring(0, dot) : displayName;
		String ext = displayName.substring(base.length());
		String name = displayName;
		for (int n = 1; new File(parent, name).exists(); n++)
			name = base + " (" + n + ")" + ext;
		File file = new File(parent, name);
		try {
			if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
				throw new IllegalStateException("Failed to create " + file);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create " + file, e);
		}
		return idFor(parentDocumentId, name);
	}

	@Override
	public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
		File file = fileFor(documentId);
		File target = new File(file.getParentFile(), displayName);
		if (target.exists() || !file.renameTo(target))
			throw new IllegalStateException("Failed to rename " + file + " to " + displayName);
		return documentId.substring(0, documentId.length() - file.getName().length()) + displayName;
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!delete(fileFor(documentId)))
			throw new IllegalStateException("Failed to delete " + documentId);
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.equals(parentDocumentId) || documentId.startsWith(parentDocumentId)
				&& (parentDocumentId.endsWith(":") || documentId.charAt(parentDocumentId.length()) == '/');
	}

	/**
	 * The provider as the resolver reaches it. On a phone the binder transport hands every query to
	 * a DocumentsProvider in its Bundle form; Robolectric's resolver calls the older
	 * query(uri, projection, selection, args, sortOrder), which DocumentsProvider refuses. This front
	 * is registered under the authority and passes each call on as the transport would.
	 */
	public static class Front extends ContentProvider {

		private final ExternalStorageDocuments documents = new ExternalStorageDocuments();

		@Override
		public void attachInfo(Context context, ProviderInfo info) {
			super.attachInfo(context, info);
			documents.attachInfo(context, info);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			// Selection, selection arguments and sort order are dropped here, and an empty Bundle
			// is passed on. The platform's resolver instead packs them into the query arguments,
			// so here children come back unsorted, in whatever order File.listFiles gives.
			return documents.query(uri, projection, new Bundle(), null);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return documents.call(method, arg, extras);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return documents.openFile(uri, mode);
		}

		@Override
		public String getType(Uri uri) {
			return documents.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return documents.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return documents.delete(uri, selection, selectionArgs);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return documents.update(uri, values, selection, selectionArgs);
		}
	}
}
