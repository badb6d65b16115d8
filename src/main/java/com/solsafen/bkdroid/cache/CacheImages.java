/*
 * Caches images as raw bytes on disk and as decoded Bitmaps in memory. CacheBase.put writes the
 * bytes to a file subdirectory and puts the decoded Bitmap in the LRU map; on a memory miss, get
 * decodes the bytes read back from disk. Memory eviction is weighted by pixel count. The disk
 * subdirectory is hidden from the media scanner unless a constructor passes false.
 */
package com.solsafen.bkdroid.cache;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class CacheImages extends CacheBase<byte[], Bitmap> {

	private static final long DEFAULT_DISK_CACHE_IMAGE_DURATION = 604800000; // 1 week in milliseconds
	private static final String DEFAULT_CACHE_SUB_DIR_NAME = "images";

	private static final String TAG = CacheImages.class.getSimpleName();

	/**
	 * Define the max total weight for this cache. For this cache the weight is based on number of pixel (WIDTH *
	 * HEIGTH).This corresponds to four times the square of 800 pixels.
	 */
	private static final long CACHE_IMAGES_MAX_TOTAL_WEIGHT = (long) 800 * 800 * 4;

	public CacheImages(Application application) {
		this(application, null, true);
	}

	public CacheImages(Application application, String nameSuffix) {
		super(application, nameSuffix, true);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_IMAGE_DURATION);
	}

	public CacheImages(Application application, String nameSuffix, boolean hideFromMediaScanner) {
		super(application, nameSuffix, hideFromMediaScanner);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_IMAGE_DURATION);
	}

	public CacheImages(File cachePath, String nameSuffix) {
		super(cachePath, nameSuffix);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_IMAGE_DURATION);
	}

	public CacheImages(CachingStrategy<byte[]> cachingStrategy) {
		super(cachingStrategy);
		setDiskCacheDuration(DEFAULT_DISK_CACHE_IMAGE_DURATION);
	}

	@Override
	protected CachingStrategy<byte[]> newDefaultCachingStrategy(File parentDirCache, String subDirName) {
		return newDefaultCachingStrategy(parentDirCache, subDirName, true);
	}

	@Override
	protected CachingStrategy<byte[]> newDefaultCachingStrategy(File parentDirCache, String subDirName,
			boolean hideFromMediaScanner) {
		StringBuilder cacheDirBuilder = new StringBuilder();
		cacheDirBuilder.append(DEFAULT_CACHE_SUB_DIR_NAME);
		// With the suffix "thumbs" the subdirectory is "images_thumbs"; a null or empty suffix
		// leaves plain "images".
		if (subDirName != null && subDirName.length() != 0) {
			cacheDirBuilder.append("_");
			cacheDirBuilder.append(subDirName);
		}
		return new CachingStrategyByteArrayToFile(parentDirCache, cacheDirBuilder.toString(), hideFromMediaScanner);

	}

	@Override
	protected Bitmap convertCachedObject(byte[] objectToPutInCacheIn) {
		Bitmap returnObject = null;
		if (objectToPutInCacheIn != null) {
			returnObject = BitmapFactory.decodeByteArray(objectToPutInCacheIn, 0, objectToPutInCacheIn.length);
			// A failed decode returns null, and CacheBase.get then keeps nothing in memory.
			if (returnObject == null) {
				Log.w(TAG, "Bitmap conversion failed !");
			}
		}
		return returnObject;
	}

	@Override
	protected long calculateWeight(Bitmap object) {
		// Weight is width times height. A 640x480 image weighs 307,200, so eight fit under the
		// limit of 2,560,000; the ninth raises the total to 2,764,800 and evicts the least
		// recently used entry.
		return object != null ? object.getHeight() * object.getWidth() : 0;
	}

	@Override
	protected long getMaxTotalWeight() {
		return CACHE_IMAGES_MAX_TOTAL_WEIGHT;
	}

}
