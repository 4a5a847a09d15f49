package com.selretec.travelloadv3.utils.cache;

import android.graphics.Bitmap;

import com.selretec.travelloadv3.utils.Encrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Cache keyed by url: each method hashes the url with MD5 to form the infix.
 */
public class UrlControlledFileCache {
	private FileCache cache;

	/**
	 * Create a UrlControlledFileCache
	 * 
	 * @param prefix
	 *            common start of filename for files managed by this cache
	 * @param postfix
	 *            common file extension
	 */
	public UrlControlledFileCache(String prefix, String postfix) {
		cache = new FileCache(prefix, postfix);
	}

	/**
	 * Load a file either fresh or from cache; the filename is derived from the
	 * MD5 hash of the url
	 * 
	 * @param url
	 * @param forceDownload
	 * @param listener
	 * @return
	 * @throws T
	 * @throws IOException
	 */
	public <T extends Throwable> FileInputStream load(String url, boolean forceDownload, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
		// A null infix makes FileCache derive it from the url, so url must not be null.
		return cache.load(null, url, forceDownload, listener);
	}

	public <T extends Throwable> String loadString(String url, boolean forceDownload, FileCacheListener<String, T> listener) throws IOException, T {
		return cache.loadString(null, url, forceDownload, listener);
	}

	public <T extends Throwable> Bitmap loadBitmap(String url, boolean forceDownload, FileCacheListener<Bitmap, T> listener) throws IOException, T {
		return cache.loadBitmap(null, url, forceDownload, listener);
	}

	public FileInputStream load(String url, boolean forceDownload) throws IOException {
		return cache.load(null, url, forceDownload);
	}

	public String loadString(String url, boolean forceDownload) throws IOException {
		return cache.loadString(null, url, forceDownload);
	}

	public Bitmap loadBitmap(String url, boolean forceDownload) throws IOException {
		return cache.loadBitmap(null, url, forceDownload);
	}

	/**
	 * Remove all files managed by this cache from internal storage which do not
	 * belong to one of the keep urls
	 * 
	 * @param keepUrls
	 */
	public void cleanupUrls(Collection<String> keepUrls) {
		Collection<String> keepHashes = urlsToHash(keepUrls);
		cache.cleanup(keepHashes);
	}

	private Collection<String> urlsToHash(Collection<String> keepUrls) {
		// keepUrls must not be null here, unlike FileCache.cleanup.
		Collection<String> keepHashes = new ArrayList<String>(keepUrls.size());
		for (String url : keepUrls) {
			keepHashes.add(Encrypt.md5(url));
		}
		return keepHashes;
	}

	public String getFileNameForAccess(String url) {
		return cache.getFileNameForAccess(Encrypt.md5(url));
	}

	public String getFileNameUpToDate(String url) {
		return cache.getFileNameUpToDate(Encrypt.md5(url));
	}

	public boolean renameInfix(String fromUrl, String toUrl) {
		// As in the other methods, the urls are hashed to form the infixes.
		return cache.renameInfix(Encrypt.md5(fromUrl), Encrypt.md5(toUrl));
	}

	public FileCache getCache() {
		return cache;
	}

	public boolean isCached(String url) {
		return cache.isCached(Encrypt.md5(url));
	}

	public void setUpdateNeeded(String url) {
		cache.setUpdateNeeded(Encrypt.md5(url));
	}

	public void seetUpdateNeeded(Collection<String> urls) {
		// Renames every entry whose url is not in the collection to its stale name; the listed
		// urls stay as they are.
		cache.setUpdateNeeded(urlsToHash(urls));
	}

	public boolean isUpdateNeeded(String url) {
		return cache.isUpdateNeeded(Encrypt.md5(url));
	}
}
