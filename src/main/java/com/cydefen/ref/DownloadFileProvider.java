/*
 * Maps files under external storage to content URIs and back. getUri strips the storage root from
 * the file's absolute path and uses the rest as the path under the authority "<package>.files".
 * getFile joins that path back onto the root and checks that the canonical result still lies
 * inside it. openFile and query both go through getFile, so a URI that leads outside the root
 * gives FileNotFoundException from openFile and null from query. The write operations change
 * nothing.
 */
package com.cydefen.ref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a downloaded file to another app as a content URI, read-only, since the platform refuses
 * file URIs between apps. The URI's path is the file's path under external storage, and only
 * files inside external storage are served.
 */
public class DownloadFileProvider extends ContentProvider {

	public static Uri getUri(Context context, java.io.File file) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The substring assumes the file lies under the root: for root /storage/emulated/0 and
		// file /storage/emulated/0/cydefen/a.avi the URI path becomes /cydefen/a.avi.
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
				.path(file.getAbsolutePath().substring(root.length())).build();
	}

	private static java.io.File getFile(Uri uri) throws FileNotFoundException {
		java.io.File root = Environment.getExternalStorageDirectory();
		java.io.File file = new java.io.File(root, uri.getPath());
		try {
			// Canonical paths resolve any ".." segments before the test. The trailing slash keeps
			// a sibling such as the root name plus "x" from passing, and it also refuses the root
			// itself.
			if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + "/"))
				return file;
		} catch (IOException e) {
		}
		// Reached when the path resolves outside the root or when getCanonicalPath fails.
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored; every open is read-only.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The name and size that a viewing app asks for. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		java.io.File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException e) {
			// A refused URI gives no cursor instead of an exception.
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// getFile only checks the path, so a file that does not exist reports length 0 here.
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	/** The viewing intent carries the type. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
