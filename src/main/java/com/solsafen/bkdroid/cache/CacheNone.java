/*
 * Implements the Cache interface without storing anything. Both get methods and put always return
 * null, getDiskCacheDuration reports 0, and every other method does nothing. It can stand wherever
 * a Cache is expected and caching should be off.
 */
package com.solsafen.bkdroid.cache;

public class CacheNone<CachedObjectIn, CachedObjectOut> implements Cache<CachedObjectIn, CachedObjectOut> {

	private static final String TAG = CacheNone.class.getSimpleName();

	@Override
	public CachedObjectOut put(String key, CachedObjectIn cachedObject) {
		return null;
	}

	@Override
	public CachedObjectOut get(String key, boolean forceReadFromDiskIfTooOld) {
		return null;
	}

	@Override
	public CachedObjectOut get(String key) {
		return null;
	}

	@Override
	public void flushMemoryCache() {
	}

	@Override
	public void setDiskCacheDuration(long duration) {
	}

	@Override
	public long getDiskCacheDuration() {
		return 0;
	}

	@Override
	public void enableMemoryCache(boolean enabled) {
	}

	@Override
	public void cleanUpDiskCache() {
	}

	@Override
	public void flushDiskCache() {
	}

	@Override
	public void eraseEntryInDiskCache(String key) {
	}

}
