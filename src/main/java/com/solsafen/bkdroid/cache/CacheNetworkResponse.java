/*
 * Caches network responses as raw bytes in a file subdirectory and as decoded Strings in memory.
 * CacheBase.put writes the bytes to disk and stores the converted String in the LRU map; on a
 * memory miss, get reads the file and converts it again. Memory eviction counts characters and
 * caps the map at 1,048,576 in total.
 */
package com.solsafen.bkdroid.cache;

import android.app.Application;
import android.util.Log;

import com.solsafen.bkdroid.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CacheNetworkResponse extends CacheBase<byte[], String> {

	private static final long DEFAULT_DISK_CACHE_NETWORK_DURATION = 604800000; // 1 week in milliseconds
	private static final String DEFAULT_CACHE_SUB_DIR_NAME = "network";

	private static final String TAG = "CacheNetworkResponse";

	/**
	 * Max total weight of the cache. We compute the total weight as the total number of character.
	 */
	private static final long CACHE_NETWORK_RESPONSE_MAX_TOTAL_WEIGHT = 1024 * 1024; // 1 Mb / number of char

	public CacheNetworkResponse(Application application) {
		this(application, null);
	}

	public CacheNetworkResponse(Application application, String nameSuffix) {
		super(application, nameSuffix);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_NETWORK_DURATION);
	}

	public CacheNetworkResponse(Application application, String nameSuffix, boolean hideFromMediaScanner) {
		super(application, nameSuffix, hideFromMediaScanner);

		setDiskCacheDuration(DEFAULT_DISK_CACHE_NETWORK_DURATION);
	}

	public CacheNetworkResponse(File cachePath, String nameSuffix) {
		super(cachePath, nameSuffix);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_NETWORK_DURATION);
	}

	public CacheNetworkResponse(CachingStrategy<byte[]> cachingStrategy) {
		super(cachingStrategy);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_NETWORK_DURATION);
	}

	@Override
	protected CachingStrategy<byte[]> newDefaultCachingStrategy(File parentDirCache, String subDirName) {
		// The constructors without a media-scanner flag reach this overload, so their directory is
		// always hidden.
		return newDefaultCachingStrategy(parentDirCache, subDirName, true);
	}

	@Override
	protected CachingStrategy<byte[]> newDefaultCachingStrategy(File parentDirCache, String subDirName,
			boolean hideFromMediaScanner) {
		StringBuilder cacheDirBuilder = new StringBuilder();
		cacheDirBuilder.append(DEFAULT_CACHE_SUB_DIR_NAME);
		// A suffix of "v2" gives the subdirectory "network_v2"; a null or empty suffix gives
		// "network".
		if (subDirName != null && subDirName.length() != 0) {
			cacheDirBuilder.append("_");
			cacheDirBuilder.append(subDirName);
		}
		return new CachingStrategyByteArrayToFile(parentDirCache, cacheDirBuilder.toString(), hideFromMediaScanner);
	}

	@Override
	protected String convertCachedObject(byte[] objectToPutInCacheIn) {
		String sb = null;
		if (objectToPutInCacheIn != null) {
			InputStream dataInputStream;
			dataInputStream = new BufferedInputStream(new ByteArrayInputStream(objectToPutInCacheIn), 8192);
			try {
				sb = StreamUtils.inputStreamToString(dataInputStream);
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		return sb;
	}

	/**
	 * Take responses of 200,000 characters each: five total 1,000,000 and fit, while a sixth
	 * brings the total to 1,200,000 and evicts the least recently used one.
	 */
	@Override
	protected long calculateWeight(String object) {
		// return the number of characters
		return object.length();
	}

	@Override
	protected long getMaxTotalWeight() {
		return CACHE_NETWORK_RESPONSE_MAX_TOTAL_WEIGHT;
	}

}
