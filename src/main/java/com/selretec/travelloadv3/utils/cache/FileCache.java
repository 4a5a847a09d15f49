package com.selretec.travelloadv3.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Internal-storage cache named prefix + infix + postfix; a stale entry gets ".needsupdate"
 * appended and a download in progress gets ".precache".
 */
public class FileCache {
	final String TAG = getClass().getSimpleName();
	final String prefix;
	final String postfix;
	final Context context = TLApplication.getAppContext();
	private int fileMode = Context.MODE_PRIVATE;

	boolean cacheUpdatedOnLastLoad = false;

	/**
	 * Create a FileCache
	 * 
	 * @param prefix
	 *            common start of filename for files managed by this cache
	 * @param postfix
	 *            common file extension
	 */
	public FileCache(String prefix, String postfix) {
		this.prefix = prefix;
		this.postfix = postfix;
	}

	/**
	 * Downloads into a pre-cache file and, if accepted by the listener, makes
	 * it the current cache entry
	 * 
	 * @param infix
	 *            common part of this data for filename
	 * @param url
	 * @throws T
	 * @throws IOException
	 */
	protected <T extends Throwable> FileInputStream download(String infix, String url, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
		// Downloads go to a temporary name first so a failed or rejected download never replaces
		// the current entry.
		String cacheName = getFileNameUpToDate(infix);
		String preCacheName = cacheName + ".precache";
		FileOutputStream output = null;
		FileInputStream fis = null;
		try {
			output = context.openFileOutput(preCacheName, fileMode);

			HttpUtils.download(url, output);

			fis = context.openFileInput(preCacheName);
			// With no listener every download is accepted; a listener returning false keeps the
			// previous entry.
			if (listener == null || listener.onWriteCache(fis)) {
				// replace current cache entry with the pre-cache file
				renameFile(preCacheName, cacheName);
				// Once a fresh entry exists, its stale copy is removed so only one of the two
				// names is present.
				context.deleteFile(getFileNameNeedsUpdate(infix));
				Log.v(TAG, "Cache written: " + cacheName); //$NON-NLS-N$
				cacheUpdatedOnLastLoad = true;
			} else {
				context.deleteFile(preCacheName);
				Log.v(TAG, "Pre-cache dismissed: " + preCacheName); //$NON-NLS-N$
			}
			// On rejection this opens the old entry, and throws FileNotFoundException if none
			// exists.
			return context.openFileInput(cacheName);
		} catch (IOException e) {
			context.deleteFile(preCacheName);
			throw e;
		} finally {
			// Runs on every path, so after a successful rename it has nothing left to delete.
			context.deleteFile(preCacheName); //make sure pre cache file is deleted
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Load a file either fresh or from cache; must not be called on the main
	 * thread when a url is given
	 * 
	 * @param infix
	 *            common part of this data for filename
	 * @param url
	 *            filename will consist of prefix and postfix of this cache
	 *            instance plus the infix and additionally ending with
	 *            ".needsupdate", if the entry needs an update
	 * @param forceDownload
	 * @return
	 * @throws IOException
	 */
	public FileInputStream load(String infix, String url, boolean forceDownload) throws IOException {
		return load(infix, url, forceDownload, null);
	}

	/**
	 * Load a file either fresh or from cache; must not be called on the main
	 * thread when a url is given
	 * 
	 * @param infix
	 *            common part of this data for filename
	 * @param url
	 *            filename will consist of prefix and postfix of this cache
	 *            instance plus the infix and additionally ending with
	 *            ".needsupdate", if the entry needs an update
	 * @param forceDownload
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws T
	 */
	public <T extends Throwable> FileInputStream load(String infix, String url, boolean forceDownload, FileCacheListener<FileInputStream, T> listener)
			throws IOException, T {
		// Reset before any early return, so the flag only reports this call.
		cacheUpdatedOnLastLoad = false;
		if (url != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new RuntimeException("NetworkOnMainThreadException: cache might try to update on main thread");
			}
		}
		if (infix == null && url != null) {
			// With only a url, the MD5 of the url becomes the infix, so the same url always maps
			// to the same file.
			infix = Encrypt.md5(url); // use MD5 to create a file names
		}
		if (infix == null) {
			throw new IllegalArgumentException("infix may not be null");
		}

		String fileName = getFileNameUpToDate(infix);

		if (!forceDownload) {
			try {
				// A fresh entry is returned without touching the network.
				FileInputStream download = context.openFileInput(fileName);
				Log.v(TAG, "Loaded from cache: " + fileName); //$NON-NLS-N$
				return download;
			} catch (IOException e) {
				// Without a url nothing can be downloaded, so a stale entry is the last resort
				// before failing.
				if (url == null) {
					try {
						return context.openFileInput(getFileNameNeedsUpdate(infix));
					} catch (FileNotFoundException fnfe) {
					}
					throw e;
				}

			}
		}
		// Reached with forceDownload, or when no fresh entry exists and a url is given.
		try {
			return download(infix, url, listener);
		} catch (IOException e) {
			// A forced download never falls back to stale data.
			if (forceDownload) {
				throw e;
			}
			try {
				return context.openFileInput(getFileNameNeedsUpdate(infix));
			} catch (FileNotFoundException fnfe) {
			}
			throw e;
		}
	}

	public String loadString(String infix, String url, boolean forceDownload) throws IOException {
		return loadString(infix, url, forceDownload, null);
	}

	public <T extends Throwable> String loadString(String infix, String url, boolean forceDownload, final FileCacheListener<String, T> listener)
			throws IOException, T {
		FileCacheListener<FileInputStream, T> listener2 = null;
		if (listener != null)
			listener2 = new FileCacheListener<FileInputStream, T>() {

				@Override
				public boolean onWriteCache(FileInputStream result) throws T {
					try {
						// The listener sees the downloaded text; a read failure counts as a
						// rejection.
						return listener.onWriteCache(getFileContent(result));
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			};
		FileInputStream in = load(infix, url, forceDownload, listener2);
		try {
			return getFileContent(in);
		} finally {
			in.close();
		}
	}

	public Bitmap loadBitmap(String infix, String url, boolean forceDownload) throws IOException {
		return loadBitmap(infix, url, forceDownload, null);
	}

	public <T extends Throwable> Bitmap loadBitmap(String infix, String url, boolean forceDownload, final FileCacheListener<android.graphics.Bitmap, T> listener) throws IOException, T {
		FileCacheListener<FileInputStream, T> listener2 = null;
		if (listener != null)
			listener2 = new FileCacheListener<FileInputStream, T>() {

				@Override
				public boolean onWriteCache(FileInputStream result) throws T {
					// Each stream is decoded separately, so the listener and the caller each get
					// their own Bitmap.
					return listener.onWriteCache(BitmapFactory.decodeStream(new FlushedInputStream(result)));
				}
			};
		FileInputStream in = load(infix, url, forceDownload, listener2);
		try {
			return BitmapFactory.decodeStream(new FlushedInputStream(in));
		} finally {
			in.close();
		}
	}

	/**
	 * Remove all files managed by this cache from internal storage which do not
	 * belong to one of the keep infixes
	 * 
	 * @param keepInfixes
	 */
	public void cleanup(Collection<String> keepInfixes) {
		cleanup(keepInfixes, true);
	}

	/**
	 * With delete false, matching files are renamed to their ".needsupdate" name instead of being
	 * removed.
	 */
	public void cleanup(Collection<String> keepInfixes, boolean delete) {
		try {
			List<String> fileNames = new LinkedList<String>();
			if (keepInfixes != null) {
				for (String infix : keepInfixes) {
					// Kept names are resolved to the currently existing form, fresh or stale, so
					// either survives.
					fileNames.add(getFileNameForAccess(infix));
				}
			}
			for (String name : context.fileList()) {
				// Stale files are only touched when deleting, and ".precache" files are never
				// touched here.
				if (name.startsWith(prefix) && (name.endsWith(postfix) || (delete && name.endsWith(postfix + ".needsupdate"))) && !name.endsWith(".precache") && !fileNames.contains(name)) {
					if (delete) {
						boolean deleted = context.deleteFile(name);
						Log.v(TAG, "Deleted obsolete file from cache " + name + " " + deleted); //$NON-NLS-N$
					} else {
						setUpdateNeededFile(name);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFileNameForAccess(String infix) {
		return isUpdateNeeded(infix) ? getFileNameNeedsUpdate(infix) : getFileNameUpToDate(infix);

	}

	public String getFileNameUpToDate(String infix) {
		// Slashes become dashes so an infix cannot point into a subdirectory, e.g. "a/b" gives
		// prefix + "a-b" + postfix.
		return prefix + infix.replace("/", "-") + postfix;
	}

	private String getFileNameNeedsUpdate(String infix) {
		return getFileNameUpToDate(infix) + ".needsupdate";
	}

	public boolean renameInfix(String fromInfix, String toInfix) {
		// Both the fresh and the stale file are moved; true if either existed.
		boolean withoutOld = renameFile(getFileNameUpToDate(fromInfix), getFileNameUpToDate(toInfix));
		boolean needsUpateOld = renameFile(getFileNameNeedsUpdate(fromInfix), getFileNameNeedsUpdate(toInfix));
		return withoutOld || needsUpateOld;
	}

	public static boolean renameFile(String oldFileName, String newFileName) {
		Context context = TLApplication.getAppContext();
		File original = context.getFileStreamPath(oldFileName);
		if (!original.exists()) {
			return false;
		}

		// An existing destination is overwritten.
		File destination = new File(original.getParent(), newFileName);
		if (destination.exists()) {
			destination.delete();
		}
		return original.renameTo(destination);
	}

	public static void copyFile(String oldFileName, String newFileName) {
		Context context = TLApplication.getAppContext();
		File original = context.getFileStreamPath(oldFileName);

		File destination = new File(original.getParent(), newFileName);
		if (destination.exists()) {
			destination.delete();
		}
		try {
			Utils.copyFile(context.openFileInput(oldFileName), destination);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getFileContent(FileInputStream download) throws IOException {
		StringBuilder buf = new StringBuilder();
		Reader reader = new InputStreamReader(download, "UTF-8");
		char[] b = new char[1024];
		int n;
		// Reads until end of stream; the stream is not closed here.
		while ((n = reader.read(b)) > 0) {
			buf.append(b, 0, n);
		}
		return buf.toString();
	}

	public boolean isCached(String infix) {
		return context.getFileStreamPath(getFileNameUpToDate(infix)).exists() || context.getFileStreamPath(getFileNameNeedsUpdate(infix)).exists();
	}

	public void setFileMode(int fileMode) {
		this.fileMode = fileMode;

	}

	public void setUpdateNeeded(String infix) {
		setUpdateNeededFile(getFileNameUpToDate(infix));
	}

	public void setUpdateNeeded(Collection<String> infixes) {
		cleanup(infixes, false);
	}

	private void setUpdateNeededFile(String name) {
		if (context.getFileStreamPath(name).exists()) {
			Log.v(TAG, "Needs update: " + name);
			renameFile(name, name + ".needsupdate");
		}
	}

	public boolean isUpdateNeeded(String infix) {
		return context.getFileStreamPath(getFileNameNeedsUpdate(infix)).exists();
	}

	/**
	 * skip() that keeps going when the wrapped stream skips nothing, reading a byte to move
	 * forward until n bytes are passed or the stream ends.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	public boolean isCacheUpdatedOnLastLoad() {
		return cacheUpdatedOnLastLoad;
	}
}
