package com.solsafen.bkdroid.views;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.solsafen.bkdroid.cache.Cache;
import com.solsafen.bkdroid.cache.CacheNone;
import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.core.weak.AsyncTaskWeak;
import com.solsafen.bkdroid.network.Http;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteImageView extends ImageView implements RemoteImageViewInterface {

	private static final String TAG = "RemoteImageView";

	private static final String LOCAL_ASSET_PREFIX = "file:///android_asset/";

	/**
	 * Holds the view only weakly, so an unfinished download does not keep a detached view alive.
	 * Each step first checks that the view still exists.
	 */
	private static class AsyncTaskLoadImage extends AsyncTaskWeak<RemoteImageView, String, Void, Bitmap> {

		private static final String TAG = "AsyncTaskLoadImageTaskRemoteImageView";
		private String mUrl = null;
		private boolean mRetrieveFromCache = false;
		private boolean mShouldRefreshFromNetwork;
		private Map<String, String> mHeaders;

		public AsyncTaskLoadImage(RemoteImageView reference, boolean shouldRefreshFromNetwork, Map<String,String> headers) {
			super(reference);
			mShouldRefreshFromNetwork = shouldRefreshFromNetwork;
			mHeaders = headers;
		}

		public AsyncTaskLoadImage(RemoteImageView reference, boolean shouldRefreshFromNetwork) {
			super(reference);
			mShouldRefreshFromNetwork = shouldRefreshFromNetwork;
		}

		@Override
		public Bitmap doInBackground(String... params) {

			// Two params are required: the URL, then the cache key. The key itself may be null,
			// which selects the default cache.
			if (params.length <= 1) {
				throw new InvalidParameterException("Wrong number of params while calling AsyncTaskLoadImage.execute()");
			}
			String url = params[0];
			final String imageCacheKey = params[1];

			// Read on the UI thread by startLoading to spot a second request for the same URL. It
			// stays null until the task actually starts running.
			mUrl = url;
			Bitmap bitmap = null;
			try {
				// If the view has been collected, nothing is fetched and null is returned.
				RemoteImageView remoteImageView = getWeakReference().get();
				if (remoteImageView != null) {

					//we check if configCacheKey is already in cache
					remoteImageView.initCacheImageIfNeeded(url, imageCacheKey);

					// we first try in cache
					bitmap = remoteImageView.mCacheImages.get(url);
					// A refresh request downloads again even when the cache already holds the
					// image.
					if (bitmap == null || mShouldRefreshFromNetwork) {
						byte[] rawImageData = null;

						if (isCancelled()) {
							return null;
						}

						BkLog.d(TAG, "startLoading called with url : " + url);

						try {

							// if it's a local asset
							if (url.startsWith(LOCAL_ASSET_PREFIX)) {
								InputStream stream = remoteImageView.getContext().getAssets()
										.open(url.replaceAll(LOCAL_ASSET_PREFIX, ""));
								rawImageData = StreamUtils.getBytesFromInputStream(stream);

							} else {

								// the usual HTTP download
								int statusCode;

								// Plain HTTP on Gingerbread and later goes through
								// HttpURLConnection. HTTPS, and older platforms, go through the
								// shared Http client. mHeaders is only passed on that second path.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
										&& !url.startsWith("https://")) {

									URL urlObject = new URL(url);
									URLConnection connection = urlObject.openConnection();
									HttpURLConnection httpConnection = (HttpURLConnection) connection;
									statusCode = httpConnection.getResponseCode();

									Map<String, List<String>> headersMap = httpConnection.getHeaderFields();
									// Stores the raw header map from this branch. The other branch
									// stores whatever Response.getHeaders() returns, which is why
									// the field is typed Object.
									remoteImageView.mHeaderLastResponse = headersMap;

									InputStream stream = null;
									// The body is read only for statuses below 400. For 400 and
									// above, the check below returns null and onPostExecute shows
									// the error resource.
									if (statusCode < 400) {
										stream = httpConnection.getInputStream();
										rawImageData = StreamUtils.getBytesFromInputStream(stream);
									}
								} else {

									Response httpdResponse = Http.getInstance().performGet(url, mHeaders);
									statusCode = httpdResponse.getStatusCode();
									remoteImageView.mHeaderLastResponse = httpdResponse.getHeaders();

									if (statusCode < 400) {
										rawImageData = httpdResponse.getBytesResponse();
									}

								}
								if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
									BkLog.w(TAG, "Image download failed (%d) : %s", statusCode, url);
									return null;
								} else {
									BkLog.d(TAG, "Image download finish (return code %d) : %s", statusCode, url);
								}

								// A newer startLoading replaces mAsyncTaskLoadImage. The read is
								// taken under the view's lock, the same monitor
								// initCacheImageIfNeeded uses. A stale or cancelled download is
								// then dropped before it reaches the cache. Local assets never
								// reach this check.
								boolean isNotCurrentTask;
								synchronized (remoteImageView) {
									isNotCurrentTask = remoteImageView.mAsyncTaskLoadImage != this;
								}
								if (isCancelled() || isNotCurrentTask) {
									return null;
								}
							}

							// The cache keeps raw bytes and hands back a Bitmap. When it gives
							// nothing back, the bytes are decoded directly so the image can still
							// be shown.
							remoteImageView.mCacheImages.put(url, rawImageData);
							bitmap = remoteImageView.mCacheImages.get(url);
							if(bitmap == null){
								bitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length);
							}

						} catch (IOException e) {
							// When reading fails, or memory runs out while decoding, the result
							// comes from the cache's two-argument lookup. If that is null too, the
							// error path runs.
							bitmap = remoteImageView.mCacheImages.get(url, true);
						} catch (OutOfMemoryError e) {
							bitmap = remoteImageView.mCacheImages.get(url, true);
						}

					} else {
						// image already in cache
						BkLog.d(TAG, "image load from cache in other thread url : " + url);
						// Tells onPostExecute to use mTransitionEnabledFromCache instead of
						// mTransitionEnabled.
						mRetrieveFromCache = true;
					}
				}
			} catch (final Exception e) {
				// Any other failure leaves bitmap as it was, usually null, so the error path runs.
				Log.w(TAG, e); // always log errors do not remove
			} catch (final OutOfMemoryError e) {
				// Only a hint to the VM. The task still returns whatever bitmap it holds.
				System.gc();
				System.runFinalization();
				System.gc();
			}

			return bitmap;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(Bitmap bitmap) {

			RemoteImageView remoteImageView = getWeakReference().get();
			// Only the view's current, uncancelled task may change the image. Results from
			// replaced tasks are dropped here as well.
			if (remoteImageView != null && !isCancelled() && remoteImageView.mAsyncTaskLoadImage.equals(this)) {
				if (bitmap != null) {

					remoteImageView.setBitmapHeight(bitmap.getHeight());
					remoteImageView.setBitmapWidth(bitmap.getWidth());

					// && binds tighter than ||. The cache flag applies to cache hits and the plain
					// flag to downloads.
					if (mRetrieveFromCache && remoteImageView.mTransitionEnabledFromCache
							|| !mRetrieveFromCache && remoteImageView.mTransitionEnabled) {

						// A custom animation takes precedence over the built-in cross-fade.
						Animation animation = remoteImageView.getTransitionalAnimation();
						if (animation != null) {
							// a transitional animation has been defined, we are using
							// it
							remoteImageView.setImageBitmap(bitmap);
							remoteImageView.setAnimation(animation);
						} else {

							final Drawable drawableOld = remoteImageView.getDrawable();
							// No previous image, no cross-fade to perform
							if (drawableOld != null) {

								Drawable finalDrawable = drawableOld;
								// Already a TransitionDrawable, pick the last layer and use it as "old"
								if (finalDrawable instanceof TransitionDrawable) {
									TransitionDrawable td = (TransitionDrawable) finalDrawable;
									// Unwraps an earlier cross-fade to its newest layer, so
									// repeated loads never nest TransitionDrawables.
									finalDrawable = td.getDrawable(td.getNumberOfLayers() - 1);
								}

								Drawable drawableNew = new BitmapDrawable(remoteImageView.getContext().getResources(), bitmap);

								Drawable[] layers = new Drawable[] { finalDrawable, drawableNew };

								TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
								// Cross-fade also fades the old layer out, so transparent areas of
								// the new image do not show the old one.
								transitionDrawable.setCrossFadeEnabled(true);
								remoteImageView.setImageDrawable(transitionDrawable);
								transitionDrawable.startTransition(TRANSITION_DURATION);
							} else {
								remoteImageView.setImageBitmap(bitmap);
							}
						}

					} else {
						remoteImageView.setImageBitmap(bitmap);
					}

					remoteImageView.onRemoteImageLoaded();
					remoteImageView.mAsyncTaskLoadImage = null;
				} else {
					int ressource_error = remoteImageView.getErrorRessource();
					// -1 is the initial value of mErrorImage and means no error image has been
					// set.
					if (ressource_error != -1) {
						try {
							remoteImageView.setImageDrawable(remoteImageView.getResources().getDrawable(ressource_error));
						} catch (Resources.NotFoundException e) {
							BkLog.d(TAG, String.format("remoteImageView.getResources().getDrawable(ressource_error) called with invalid id : %s", ressource_error));
						}
					}
					remoteImageView.mAsyncTaskLoadImage = null;
					remoteImageView.onRemoteImageLoadingFailed();
				}
			}
		}
	}

	public static enum ImageViewRatio {
		SQUARE, TWO_ONE, WIDE, WIDE_10, FOUR_THIRD, ORIGINAL;
	}

	protected Cache<byte[], Bitmap> mCacheImages;
	private String mCurrentImageCacheKey;
	private Drawable mDefaultDrawable;
	private Animation mTransitionalAnimation;
	/**
	 * TRANSITION_ENABLED_BY_DEFAULT is a static constant, set at class initialisation, so it is
	 * ready before these instance fields, even though it is declared below them.
	 */
	private boolean mTransitionEnabled = TRANSITION_ENABLED_BY_DEFAULT;
	private boolean mTransitionEnabledFromCache = TRANSITION_ENABLED_BY_DEFAULT;
	private int mErrorImage = -1;
	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * The type depends on the download path used; see the HTTP branch in doInBackground.
	 */
	private Object mHeaderLastResponse;
	private ImageViewRatio mForcedRatio = ImageViewRatio.ORIGINAL;
	private String mUrl;
	private AsyncTaskLoadImage mAsyncTaskLoadImage;
	private String mLastCallURL;
	private boolean mIgnoreDuplicateURL = true;
	private WeakReference<RemoteImageViewListener> mListenerWeak;

	/*
	 * Transitions are enabled by default on API levels above 6.
	 */
	private static final boolean TRANSITION_ENABLED_BY_DEFAULT = Build.VERSION.SDK_INT > 6;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Synchronized because both the UI thread (startLoading) and the background task call it. The
	 * cache is chosen once per key change.
	 */
	protected synchronized void initCacheImageIfNeeded(String url, String configCacheKey) {
		if (configCacheKey == null) {
			// All callers without a key share the cache registered under this default key.
			configCacheKey = "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey";
		}
		if (mCacheImages == null || mCurrentImageCacheKey != configCacheKey) {
			mCurrentImageCacheKey = configCacheKey;
			Application application = null;
			Context applicationContext = getContext().getApplicationContext();
			// Caching needs a BaseApplication. Otherwise a CacheNone is used, and every load falls
			// through to the task.
			if (applicationContext instanceof Application) {
				application = (Application) applicationContext;
				if (application instanceof BaseApplication) {
					mCacheImages = ((BaseApplication) application).getImageCache(url, null, configCacheKey);
				}else {
					Log.w(TAG, "The Application is not an ApplicationWithCache ! Cache Images disabled.");
					mCacheImages = new CacheNone<byte[], Bitmap>();
				}
			}else {
				Log.w(TAG, "Unable to retrieve Application object ! Cache Images disabled.");
				mCacheImages = new CacheNone<byte[], Bitmap>();	
			}	
		}
	}

	/**
	 * Cancel all current loading process linked to this {@link RemoteImageView}
	 */
	@Override
	public void cancelLoading() {
		if (mAsyncTaskLoadImage != null) {
			// Cancelling keeps a late result from being applied, because onPostExecute checks
			// isCancelled.
			mAsyncTaskLoadImage.cancel(true);
			mAsyncTaskLoadImage = null;

			Drawable drawable = getDrawable();
			if (drawable instanceof TransitionDrawable) {
				((TransitionDrawable) drawable).resetTransition();
			}
		}
	}

	/**
	 * Tells if the ImageView is currently loading an image
	 * @return
	 */
	public boolean isLoading() {
		return mAsyncTaskLoadImage != null && !mAsyncTaskLoadImage.isCancelled();
	}

	/**
	 * Tells if the last request to this {@link RemoteImageView} must be of a new image or the last one. <br>
	 * If the last request is the same of the new one, the request is not sent. <br>
	 * <br>
	 * It can be useful if the system {@link ListAdapter} call the View multiple times with the same url, to avoid reload the same image.
	 * @return
	 */
	public boolean isIgnoreDuplicateURL() {
		return mIgnoreDuplicateURL;
	}

	/**
	 * Sets if the last request to this {@link RemoteImageView} must be of a new image or the last one. <br>
	 * If the last url is the same of the new one, the request is not sent. <br>
	 * <br>
	 * It can be useful if the system {@link ListAdapter} call the View multiple times with the same url, to avoid reload the same image.
	 * @param ignoreDuplicateURL true for agnoring duplicate url, false otherwise
	 */
	public void setIgnoreDuplicateURL(boolean ignoreDuplicateURL) {
		this.mIgnoreDuplicateURL = ignoreDuplicateURL;	
	}

	/**
	 * Returns the last request url
	 */
	public String getLastCallURL() {
		return mLastCallURL;
	}	

	/**
	 * Set the default image resources
	 * @param resId
	 */
	@Override
	public void setDefaultImageResource(int resId) {
		setDefaultImageResource(resId, true);
	}

	/**
	 * Set the default image resources with an optional change to the current image shown
	 * @param resId
	 * @param reset true to replace the current image by the default one, false to just keep it as future default one
	 */
	@Override
	public void setDefaultImageResource(int resId, boolean reset) {
		try {
			mDefaultDrawable = getResources().getDrawable(resId);
			if (reset) {
				resetImageToDefault();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}

	/**
	 * Set a transitional animation to apply to image when just loaded
	 * @param transitionalAnimation
	 */
	public void setTransitionalAnimation(Animation transitionalAnimation) {
		mTransitionalAnimation = transitionalAnimation;
	}

	/**
	 * Set the {@link RemoteImageViewListener} to notify when a request ends
	 * @param listener
	 */
	@Override
	public void setListener(RemoteImageViewListener listener) {
		// Only a weak reference is kept. The caller must hold the listener elsewhere, or callbacks
		// stop once it is collected.
		mListenerWeak = new WeakReference<RemoteImageViewListener>(listener);
	}

	/**
	 * Returns the last url requested 
	 * @return
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Set an URL that this {@link RemoteImageView} must load
	 * @param url
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * Sets the default error image to show when an error occurred during the requesting process
	 * @param resId
	 */
	public void setErrorRessource(int resId) {
		this.mErrorImage = resId;
	}

	/**
	 * Returns the {@link RemoteImageView} default error image
	 * @return
	 */
	public int getErrorRessource() {
		return mErrorImage;
	}

	/**
	 * Returns the {@link RemoteImageView} transition used when showing the downloaded image
	 * @return
	 */
	public Animation getTransitionalAnimation() {
		return mTransitionalAnimation;
	}

	/**
	 * Set the default image to the current image, this to replace an image if the user is scrolling his list view
	 */
	@Override
	public void resetImageToDefault() {
		if (mDefaultDrawable != null) {
			setImageDrawable(mDefaultDrawable);
		}
	}

	/**
	 * Tells if this {@link RemoteImageView} has a default image attached
	 * @return
	 */
	public boolean hasDefaultImage() {
		return (mDefaultDrawable != null);
	}

	/**
	 * Gets the last downloaded image height
	 * @return
	 */
	public int getBitmapHeight() {
		return this.mBitmapHeight;
	}

	/**
	 * Sets the image height
	 * @param bitmapHeight
	 */
	public void setBitmapHeight(int bitmapHeight) {
		this.mBitmapHeight = bitmapHeight;
	}

	/**
	 * Gets the last downloaded image width
	 * @return
	 */
	public int getBitmapWidth() {
		return this.mBitmapWidth;
	}

	/**
	 * Sets the image width
	 * @param bitmapWidth
	 */
	public void setBitmapWidth(int bitmapWidth) {
		this.mBitmapWidth = bitmapWidth;
	}

	public Object getHeaderLastResponse() {
		return this.mHeaderLastResponse;
	}

	/**
	 * Return the forced ratio that may force a dimension to the view
	 * @return
	 */
	public ImageViewRatio getForcedRatio() {
		return this.mForcedRatio;
	}

	/**
	 * Sets the given forced ratio. This parameter allows to give a width and height according to the current image ratio, using the width given by the GridView
	 * @param forcedRatio
	 */
	public void setForcedRatio(ImageViewRatio forcedRatio) {
		this.mForcedRatio = forcedRatio;
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 * 
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 * 
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first
	 * 
	 */
	@Override
	public void startLoading(String url, boolean retrieveFromCacheInBg) {
		startLoading(url, retrieveFromCacheInBg, null, true);
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 * 
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 *
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first 
	 *            
	 * @param cacheImageKey
	 *            : a custom key to retrieve the cache containing the image
	 */
	@Override
	public void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey) {
		startLoading(url, retrieveFromCacheInBg, cacheImageKey, true);
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 *
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 *
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first
	 *
	 * @param cacheImageKey
	 *            : a custom key to retrieve the cache containing the image
	 *
	 * @param forceRestoreDefaultImage
	 * 			  : do we have to force to show a default image before loading
	 */
	@Override
	public void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage) {
		startLoading(url, retrieveFromCacheInBg, cacheImageKey, forceRestoreDefaultImage, false);
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 *
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 *
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first
	 *
	 * @param cacheImageKey
	 *            : a custom key to retrieve the cache containing the image
	 *
	 * @param forceRestoreDefaultImage
	 * 			  : do we have to force to show a default image before loading
	 *
	 * @param shouldRefreshFromNetwork
	 * 			  : true to bypass the cache mecanism, for example for dynamic image.
	 */
	@SuppressLint("NewApi")
	public void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage, boolean shouldRefreshFromNetwork) {
		startLoading(url, retrieveFromCacheInBg, cacheImageKey, forceRestoreDefaultImage, shouldRefreshFromNetwork, false);
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 *
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 *
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first
	 *
	 * @param cacheImageKey
	 *            : a custom key to retrieve the cache containing the image
	 *
	 * @param forceRestoreDefaultImage
	 * 			  : do we have to force to show a default image before loading
	 *
	 * @param shouldRefreshFromNetwork
	 * 			  : true to bypass the cache mecanism, for example for dynamic image.
	 *
	 * @param bypassCache
	 * 			  : true to bypass the image cache mecanism, for example for dynamic image.
	 */
	public void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage, boolean shouldRefreshFromNetwork, boolean bypassCache) {
		startLoading(url, retrieveFromCacheInBg, cacheImageKey, forceRestoreDefaultImage, shouldRefreshFromNetwork, bypassCache, null);
	}

	/**
	 * Start loading the URL in the current {@link RemoteImageView}
	 *
	 * @param url
	 *            : String representation of an URL like : http://url_to_download
	 *
	 * @param retrieveFromCacheInBg
	 *            : do we have to start loading OFF from Main UI thread first
	 *
	 * @param cacheImageKey
	 *            : a custom key to retrieve the cache containing the image
	 *
	 * @param forceRestoreDefaultImage
	 * 			  : do we have to force to show a default image before loading
	 *
	 * @param shouldRefreshFromNetwork
	 * 			  : true to bypass the cache mecanism, for example for dynamic image.
	 *
	 * @param bypassCache
	 * 			  : true to bypass the image cache mecanism, for example for dynamic image.
	 *
	 * @param headers
	 * 			  : HTTP headers given to perform the GET request.
	 */
	@SuppressLint("NewApi")
	public void startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage, boolean shouldRefreshFromNetwork, boolean bypassCache, Map<String, String> headers) {

		if(!mIgnoreDuplicateURL || mLastCallURL == null || !mLastCallURL.equals(url)) {
			mLastCallURL = url;
			
			if (forceRestoreDefaultImage) {
				// Runs before the in-progress check below, so the default image is restored even
				// when the same URL is already loading.
				resetImageToDefault();
			}

			mUrl = url;

			if (mAsyncTaskLoadImage != null) {
				// The same URL already loading: the running task is kept rather than restarted.
				if (url != null && url.equals(mAsyncTaskLoadImage.mUrl)) {
					BkLog.d(TAG, "RemoteImageView is already in loading for this URL : (%s)", url);
					return;
				}

				// Cancelling alone does not stop a download in progress. The identity check inside
				// the task discards its result.
				mAsyncTaskLoadImage.cancel(true);
			}

			if (url == null) {
				BkLog.d(TAG, "RemoteImageView.startLoading() called with null url.");
				// A null URL reports failure to the listener without showing the error resource.
				onRemoteImageLoadingFailed();

			} else {

				try {
					URI.create(url).toURL();
				}
				catch (MalformedURLException e) {
					BkLog.d(TAG, String.format("RemoteImageView.startLoading() called with invalid url : %s", url));
					onRemoteImageLoadingFailed();
					return;
				}
				catch (IllegalArgumentException e) {
					BkLog.d(TAG, String.format("RemoteImageView.startLoading() called with invalid url : %s", url));
					onRemoteImageLoadingFailed();
					return;
				}

				Bitmap bitmap = null;
				// The cache is read on the UI thread unless bypassCache is set, or unless a
				// background lookup is requested without a refresh. With refresh on, a cached
				// image is shown now and the task still runs.
				if (!(retrieveFromCacheInBg && !shouldRefreshFromNetwork) && !bypassCache) {
					// first lookup in cache in current thread
					try {
						initCacheImageIfNeeded(url, cacheImageKey);
						bitmap = mCacheImages.get(url);
					} catch (OutOfMemoryError e) {
						System.gc();
						System.runFinalization();
						System.gc();
					}
				}

				// we only do this in the background thread if we haven't already
				// found the bitmap to display
				if (bitmap == null || shouldRefreshFromNetwork) {
					try {
						// The cache key travels as the second param. doInBackground requires both
						// entries.
						mAsyncTaskLoadImage = new AsyncTaskLoadImage(this, shouldRefreshFromNetwork, headers);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// Honeycomb and later run the tasks on the shared pool below. Older
							// platforms use the AsyncTask default.
							mAsyncTaskLoadImage.executeOnExecutor(THREAD_POOL_EXECUTOR, new String[] { url, cacheImageKey });
						} else {
							mAsyncTaskLoadImage.execute(new String[] { url, cacheImageKey });
						}
					} catch (RejectedExecutionException e) {
						Log.w(TAG, e); // always log errors do not remove
						mAsyncTaskLoadImage = null;
						onRemoteImageLoadingFailed();
					}
				}

				if (bitmap != null) {
					BkLog.d(TAG, "image load from cache in main thread url : " + url);
					setImageBitmap(bitmap);

					setBitmapHeight(bitmap.getHeight());
					setBitmapWidth(bitmap.getWidth());
					onRemoteImageLoaded();
				}

			}
		}
	}

	protected void onRemoteImageLoaded() {
		if (mListenerWeak != null) {
			RemoteImageViewListener listener = mListenerWeak.get();
			if (listener != null) {
				listener.onImageLoaded();
			}
		}
	}

	protected void onRemoteImageLoadingFailed() {
		if (mListenerWeak != null) {
			RemoteImageViewListener listener = mListenerWeak.get();
			if (listener != null) {
				listener.onImageLoadingFailed();
			}
		}
	}

	/**
	 * Tells if image transition should be enabled. When loading an image, an animation transition is played at image load if enabled. This allows
	 * customizing the way image transition behaves.
	 * <p>
	 * Transitions are enabled by default on API levels above 6.
	 */
	public boolean isTransitionEnabled() {
		return mTransitionEnabled;
	}

	public void setTransitionEnabled(boolean enable) {
		mTransitionEnabled = enable;
	}

	/**
	 * Tells if image transitions should be enabled but only for images retrieved from cache or not. This is different from
	 * {@link #setTransitionEnabled(boolean)} since it allows to define transition behavior for images from cache onto images loaded from URL,
	 * regardless of what has been defined through {@link #setTransitionEnabled(boolean)}. Hence using the two methods allows to define whether we
	 * should enable image transitions, for each type of image separately.
	 * <p>
	 * Transitions from cache are enabled by default on API levels above 6.
	 */
	public boolean isTransitionEnabledFromCache() {
		return mTransitionEnabledFromCache;
	}

	public void setTransitionEnabledFromCache(boolean enable) {
		mTransitionEnabledFromCache = enable;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// ORIGINAL keeps the platform measurement. Every other ratio derives the height from the
		// width.
		if (mForcedRatio.equals(ImageViewRatio.ORIGINAL)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			switch (mForcedRatio) {
				case SQUARE:
					// Uses the smaller of the two spec sizes, or the width when the height is
					// unspecified. The return skips the listener notification at the end of this
					// method.
					int smallSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
					setMeasuredDimension(smallSize, smallSize);
					return;
				case TWO_ONE:
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					// Height is half the width: 320 gives 160.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
					break;
				case WIDE:
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					// 0.5625 is 9/16. A width of 320 gives 180, and 333 gives 187 because the cast
					// truncates.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((width) * 0.5625f), MeasureSpec.EXACTLY);
					break;
				case WIDE_10:
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					// 0.625 is 10/16. A width of 320 gives 200.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((width) * 0.625f), MeasureSpec.EXACTLY);
					break;
				case FOUR_THIRD:
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					// 0.75 is 3/4. A width of 320 gives 240.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((width) * 0.75f), MeasureSpec.EXACTLY);
					break;

			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// Only RemoteImageViewAdvancedListener instances hear about measurement.
		if (mListenerWeak != null) {
			RemoteImageViewListener listener = mListenerWeak.get();
			if (listener != null && listener instanceof RemoteImageViewAdvancedListener) {
				((RemoteImageViewAdvancedListener) listener).onImageMeasured();
			}
		}

	}
	
	/**
	 * Duration of crossfade transitions
	 */
	private static final int TRANSITION_DURATION = 300;

	/**
	 * {@link ThreadPoolExecutor} properties
	 */
	private static final int CORE_POOL_SIZE = 5;
	/**
	 * Up to 5 threads run first. Further tasks wait in the queue until its 10 slots are full, and
	 * only then do extra threads start, up to 128. In all, 138 tasks fit: 128 running and 10
	 * queued. The 139th is rejected.
	 */
	private static final int MAXIMUM_POOL_SIZE = 128;
	/**
	 * Threads above the core 5 stop after one idle second.
	 */
	private static final int KEEP_ALIVE = 1;

	/**
	 * Thread factory build to produce named threads {@link AsyncTask}
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// The numbering is shared by every view because the factory is static: "AsyncTask #1",
			// "AsyncTask #2", and so on.
			return new Thread(r, "AsyncTask #"+mCount.getAndIncrement());
		}
	};

	/**
	 * Work queue for holding {@link Runnable} objects until a {@link Thread} is available to process it.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue =
			new LinkedBlockingQueue<Runnable>(10);

	/**
	 * An {@link Executor} that can be used to execute tasks in parallel.
	 */
	public static final Executor THREAD_POOL_EXECUTOR
			= new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
			TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

}
