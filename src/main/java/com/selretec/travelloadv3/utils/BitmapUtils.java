package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.dalrotia.cmt.FileProvider;
import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads, scales, copies and deletes the pictures of the app (tickets, receipts, screenshots).
 */
public class BitmapUtils {

	private static final String TAG = "TL.BitmapUtils";
	private static final String SCREENSHOT = "screenshot.jpg";

	/**
	 * Draws the view into a JPEG in the app's files and returns its content URI, which mail apps
	 * can read through the FileProvider.
	 */
	public static Uri captureScreen(View view) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = TLApplication.getAppContext().openFileOutput(SCREENSHOT, Context.MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
		return Uri.parse(FileProvider.CONTENT_URI + SCREENSHOT);
	}

	/**
	 * Decodes the file scaled down by powers of two while half the size still exceeds the display,
	 * so camera photos do not exhaust the memory. Null if the file cannot be decoded.
	 */
	public static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int maxWidth = TLApplication.getDisplayWidth(1f);
		int maxHeight = TLApplication.getDisplayHeight(1f);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) > maxWidth
				|| options.outHeight / (options.inSampleSize * 2) > maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Drawable loadFromPath(String path) {
		return new BitmapDrawable(TLApplication.getAppContext().getResources(), decodeScaled(path));
	}

	/** Loads the image turned upright as its EXIF orientation says (camera photos). */
	public static Drawable getCorrectlyOrientedImage(String path) throws IOException {
		Bitmap bitmap = decodeScaled(path);
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			degrees = 90;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			degrees = 180;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			degrees = 270;
		if (bitmap != null && degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return new BitmapDrawable(TLApplication.getAppContext().getResources(), bitmap);
	}

	public static boolean exitsImage(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteImage(String path) {
		new File(path).delete();
	}

	/** Deletes the directory with everything in it. */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Copies a picked picture into the app's external pictures directory, so it stays when the
	 * original is removed. Returns the new path, or null if the copy failed.
	 */
	public static String copyImageToExternalFilesDir(String path, String name) {
		File dst = new File(TLApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
		try {
			Utils.copyFile(new FileInputStream(path), dst);
			return dst.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "copy " + path, e);
			return null;
		}
	}
}
