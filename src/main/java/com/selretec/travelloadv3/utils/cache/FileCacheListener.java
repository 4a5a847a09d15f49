/*
 * Hook given a downloaded result: true makes it the cache entry, false discards it.
 */
package com.selretec.travelloadv3.utils.cache;

public interface FileCacheListener<R, T extends Throwable> {
	boolean onWriteCache(R result) throws T;
}
