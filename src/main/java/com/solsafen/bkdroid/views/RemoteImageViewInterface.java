package com.solsafen.bkdroid.views;

/**
 * A view showing an image loaded from a URL, through the image caches.
 */
public interface RemoteImageViewInterface {

	/**
	 * @param retrieveFromCacheInBg true to read the cache on a background thread
	 */
	void startLoading(String url, boolean retrieveFromCacheInBg);

	/**
	 * @param cacheImageKey the image cache configuration key, null for the default cache
	 */
	void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey);

	/**
	 * @param forceRestoreDefaultImage true to show the default image while loading
	 */
	void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage);

	void cancelLoading();

	void resetImageToDefault();

	void setDefaultImageResource(int resId);

	/**
	 * @param reset true to show the default image now
	 */
	void setDefaultImageResource(int resId, boolean reset);

	void setListener(RemoteImageViewListener listener);
}
