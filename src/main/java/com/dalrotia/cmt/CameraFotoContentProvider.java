package com.dalrotia.cmt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The camera's output target (MediaStore.EXTRA_OUTPUT): whatever the camera app writes to
 * CONTENT_URI + IMAGE_NAME lands in the file of that name in the app's private files directory.
 * The name comes from the URI, so a photo taken while the app's process was gone is kept.
 */
public class CameraFotoContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.dalrotia.cmt.camerafotoprovider/");

	/** Name of the file in getFilesDir() the next photo is written to; set before the camera starts. */
	public static String IMAGE_NAME;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// only the file name of the decoded last segment is used, so no path can leave the files
		// directory, and only a receipt photo's file (Record.getImageFile) is written
		String name = new File(uri.getLastPathSegment()).getName();
		if (!name.startsWith("record-")) {
			throw new FileNotFoundException(name);
		}
		File file = new File(getContext().getFilesDir(), name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("write only");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("write only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("write only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("write only");
	}
}
