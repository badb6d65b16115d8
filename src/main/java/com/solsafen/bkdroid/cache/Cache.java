package com.solsafen.bkdroid.cache;

/**
 * A cache storing CachedObjectIn values and giving back CachedObjectOut values, in memory and on
 * disk.
 */
public interface Cache<CachedObjectIn, CachedObjectOut> {

	/**
	 * @return the cached value, or null if absent or too old
	 */
	CachedObjectOut get(String key);

	/**
	 * @param forceReadFromDiskIfTooOld true to accept a disk entry older than the cache duration
	 */
	CachedObjectOut get(String key, boolean forceReadFromDiskIfTooOld);

	/**
	 * @return the value previously held in memory for key, if any
	 */
	CachedObjectOut put(String key, CachedObjectIn cachedObject);

	void flushMemoryCache();

	void flushDiskCache();

	/**
	 * Removes the disk entries older than the cache duration.
	 */
	void cleanUpDiskCache();

	void eraseEntryInDiskCache(String key);

	void enableMemoryCache(boolean enabled);

	/**
	 * @return how long, in milliseconds, disk entries stay valid
	 */
	long getDiskCacheDuration();

	void setDiskCacheDuration(long duration);
}
