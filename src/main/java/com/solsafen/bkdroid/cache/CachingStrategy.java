package com.solsafen.bkdroid.cache;

/**
 * How a {@link CacheBase} stores its raw objects (e.g. one file per key). Keys are already hashed.
 */
public abstract class CachingStrategy<CachedObject> {

	/**
	 * @return the stored object, or null if absent or older than the cache duration
	 */
	abstract CachedObject read(String key);

	/**
	 * @param forceReadIfTooOld true to return the stored object even if it is too old
	 */
	abstract CachedObject read(String key, boolean forceReadIfTooOld);

	abstract void write(String key, CachedObject cachedObject);

	abstract void eraseEntry(String key);

	/**
	 * Removes every stored object.
	 */
	abstract void flush();

	/**
	 * Removes the objects older than the cache duration.
	 */
	abstract void cleanUpTooOldData();

	/**
	 * @return how long, in milliseconds, stored objects stay valid; 0 or less means nothing is stored
	 */
	abstract long getCacheDuration();

	abstract void setCacheDuration(long duration);
}
