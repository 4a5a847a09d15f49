package com.selretec.travelloadv3.utils.cache;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Cache for one file whose name is the prefix itself, with empty infix and postfix.
 */
public class SingleFileCache {
	private FileCache cache;

	/**
	 * Create a SingleFileCache
	 * 
	 * @param filename
	 *            name of the file managed by this cache
	 */
	public SingleFileCache(String filename) {
		cache = new FileCache(filename, "");
	}

	/**
	 * Remove all files managed by this cache from internal storage
	 */
	public void cleanup() {
		// With no keep list, every file starting with the name is removed except ".precache" ones.
		cache.cleanup(null);
	}

	/**
	 * Load the file either fresh or from cache
	 * 
	 * @param url
	 *            source to download the file from
	 * @param forceDownload
	 * @param listener
	 * 
	 * @return
	 * @throws T
	 * @throws IOException
	 */
	public <T extends Throwable> FileInputStream load(String url, boolean forceDownload, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
		return cache.load("", url, forceDownload, listener); //$NON-NLS-N$
	}

	public <T extends Throwable> String loadString(String url, boolean forceDownload, FileCacheListener<String, T> listener) throws IOException, T {
		return cache.loadString("", url, forceDownload, listener); //$NON-NLS-N$
	}

	public <T extends Throwable> Bitmap loadBitmap(String url, boolean forceDownload, FileCacheListener<Bitmap, T> listener) throws IOException, T {
		return cache.loadBitmap("", url, forceDownload, listener); //$NON-NLS-N$
	}

	public FileInputStream load(String url, boolean forceDownload) throws IOException {
		return cache.load("", url, forceDownload); //$NON-NLS-N$
	}

	public String loadString(String url, boolean forceDownload) throws IOException {
		return cache.loadString("", url, forceDownload); //$NON-NLS-N$
	}

	public Bitmap loadBitmap(String url, boolean forceDownload) throws IOException {
		return cache.loadBitmap("", url, forceDownload); //$NON-NLS-N$
	}

	public String getFileNameForAccess() {
		return cache.getFileNameForAccess("");
	}

	public String getFileNameUpToDate() {
		return cache.getFileNameUpToDate("");
	}

	public boolean rename(String toName) {
		// Works on the bare file name, so it moves only the fresh entry, not a ".needsupdate"
		// copy.
		return FileCache.renameFile(cache.prefix, toName);
	}

	public void copy(String toName) {
		FileCache.copyFile(cache.prefix, toName);
	}

	public FileCache getCache() {
		return cache;
	}

	public boolean isCached() {
		return cache.isCached("");
	}

	public void setUpdateNeeded() {
		cache.setUpdateNeeded("");
	}

	public boolean isUpdateNeeded() {
		return cache.isUpdateNeeded("");
	}
}
