package com.selretec.travelloadv3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads images by URL in the background and shows them in ImageViews. Downloaded images are
 * kept for the life of the downloader, so rows scrolled back into view show them at once.
 */
public class ImageDownloader {

	private static final String TAG = "TL.ImageDownloader";

	public enum Mode {
		/** Every finished download is shown in its view. */
		SIMPLE,
		/**
		 * For recycled list rows: a view shows only the image it asked for last; its earlier
		 * download is cancelled and the view is cleared while loading.
		 */
		CORRECT
	}

	private Mode mode = Mode.SIMPLE;
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Map<ImageView, DownloadTask> tasks = new WeakHashMap<ImageView, DownloadTask>();

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String url, ImageView imageView) {
		if (mode == Mode.CORRECT) {
			DownloadTask old = tasks.remove(imageView);
			if (old != null)
				old.cancel(true);
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mode == Mode.CORRECT)
			imageView.setImageDrawable(null);
		DownloadTask task = new DownloadTask(url, imageView);
		tasks.put(imageView, task);
		task.execute();
	}

	public void cancelAllDownloads() {
		List<DownloadTask> running = new ArrayList<DownloadTask>(tasks.values());
		tasks.clear();
		for (DownloadTask task : running) {
			task.cancel(true);
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		DownloadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			InputStream in = null;
			try {
				in = new URL(url).openStream();
				return BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.w(TAG, "download " + url, e);
				return null;
			} finally {
				if (in != null)
					try { in.close(); } catch (Exception e) {}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (tasks.get(imageView) == this)
				tasks.remove(imageView);
			else if (mode == Mode.CORRECT)
				return;
			if (bitmap != null) {
				cache.put(url, bitmap);
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
