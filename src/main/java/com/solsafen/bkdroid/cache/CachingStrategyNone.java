/*
 * Stores nothing: reads return null, writes and clean-ups do nothing, and the duration stays 0, so
 * CacheBase.put skips its disk write.
 */
package com.solsafen.bkdroid.cache;

/**
 * Implementation that does not cache anything.
 * 
 * 
 */
public class CachingStrategyNone<CachedObject> extends CachingStrategy<CachedObject> {

	@Override
	CachedObject read(String key) {
		return null;
	}

	@Override
	CachedObject read(String key, boolean forceReadIfTooOld) {
		return null;
	}

	@Override
	void write(String key, CachedObject cachedObject) {
	}

	@Override
	void cleanUpTooOldData() {
	}

	@Override
	void flush() {
	}

	@Override
	long getCacheDuration() {
		return 0;
	}

	@Override
	void setCacheDuration(long duration) {
	}

	@Override
	void eraseEntry(String key) {
	}

}
