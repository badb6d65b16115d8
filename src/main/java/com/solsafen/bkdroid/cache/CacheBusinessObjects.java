/*
 * Memory-only cache of BusinessObject values. Both default strategy factories return
 * CachingStrategyNone, so disk reads yield null, and because that strategy reports a duration of
 * 0, CacheBase.put never writes to disk. Objects are kept in memory exactly as given, each
 * weighing 1 against CacheBase's default limit of 500.
 */
package com.solsafen.bkdroid.cache;

import android.app.Application;

import com.solsafen.bkdroid.webservices.BusinessObject;

import java.io.File;

public class CacheBusinessObjects extends CacheBase<BusinessObject, BusinessObject> {

	private static final long DEFAULT_DISK_CACHE_BO_DURATION = 604800000; // 1 week in milliseconds
	private static final String DEFAULT_CACHE_SUB_DIR_NAME = "bo";

	public CacheBusinessObjects(Application application) {
		this(application, null);
	}

	public CacheBusinessObjects(Application application, String nameSuffix) {
		super(application, nameSuffix);
		// The default strategy ignores this value; it takes effect only when a strategy passed to
		// the last constructor stores it.
		setDiskCacheDuration(DEFAULT_DISK_CACHE_BO_DURATION);
	}

	public CacheBusinessObjects(File cachePath, String nameSuffix) {
		super(cachePath, nameSuffix);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_BO_DURATION);
	}

	public CacheBusinessObjects(CachingStrategy<BusinessObject> cachingStrategy) {
		super(cachingStrategy);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_BO_DURATION);
	}

	@Override
	protected CachingStrategy<BusinessObject> newDefaultCachingStrategy(File parentDirCache, String subDirName) {
		return new CachingStrategyNone<BusinessObject>();
	}

	@Override
	protected CachingStrategy<BusinessObject> newDefaultCachingStrategy(File parentDirCache, String subDirName,
			boolean hideFromMediaScanner) {
		return new CachingStrategyNone<BusinessObject>();
	}

	@Override
	protected BusinessObject convertCachedObject(BusinessObject objectToPutInCacheIn) {
		return objectToPutInCacheIn;
	}
}
