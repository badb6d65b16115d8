package com.solsafen.bkdroid.webservices.proxy;

import android.util.Log;

import com.solsafen.bkdroid.cache.Cache;
import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.core.weak.AsyncTaskWeak;
import com.solsafen.bkdroid.network.Http;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.NetworkUtils;
import com.solsafen.bkdroid.util.StreamUtils;
import com.solsafen.bkdroid.util.StringUtils;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.UnableToRetrieveDataException;
import com.solsafen.bkdroid.webservices.caller.WebServiceCaller;
import com.solsafen.bkdroid.webservices.parser.Parser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * WebServiceProxy<br>
 * Handles and provides all the tools to interact with network and caches
 * 
 * @param <TBusinessObject> The class for the business object represented in computing space
 */
public class WebServiceProxy<TBusinessObject> {

	/**
	 * The modes of operation for the retrieveBusinessObject methods
	 */
	public enum Mode {
		/*
		 * Default behavior : check the business object cache, then the network cache, then the network (make an web service call)
		 */
		DEFAULT, 
		/*
		 * Bypass the business object cache (will check the network cache, then the network has a fallback).
		 * Uses the object if its time to leave is not expired, otherwise, the web service call is made.
		 */
		BYPASS_BUSINESS_OBJECT_CACHE, 
		/*
		 * Bypass the network cache (will check the business object cache, then make the web service call, without checking
		 * the network cache). Uses the object if its time to leave is not expired, otherwise, the web service call is made.
		 */
		BYPASS_NETWORK_CACHE, 
		/*
		 * Bypass all cache. Always make the web service call, never check the business object cache nor the network cache.
		 */
		BYPASS_ALL_CACHES, 
		/*
		 * Only retrieve the business object from the business object cache
		 */
		RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY, 
		/*
		 * Only retrieve data from the network cache (memory and disk cache)
		 */
		RETRIEVE_FROM_NETWORK_CACHE_ONLY,
		/*
		 * Only retrieve data from the network cache (memory and disk cache) although too old
		 */
		RETRIEVE_FROM_NETWORK_CACHE_ONLY_ALTHOUGH_TOO_OLD,
		/*
		 * Retrieve data from any available cache
		 */
		RETRIEVE_FROM_ANY_CACHE
	}

	/**
	 * The default policy to retrieve from cache in back ground
	 */
	public static final boolean DEFAULT_RETRIEVE_FROM_CACHE_IN_BG = false;

	private static final String TAG = "WebServiceProxy";
	// Baseapplication containing the different caches
	private BaseApplication mApplication;
	// AsyncTask in charge of retrieving the object
	private AsyncTaskWebServiceProxy<WebServiceProxyListener<TBusinessObject>, TBusinessObject> mCurrentTask = null;
	// Key for the application configuration caches
	private String mConfigCacheKey;
	// Caller of the webservice
	private WebServiceCaller mWebServiceCaller;
	// Parser of the service result
	private Parser<TBusinessObject> mParser;
	// Business object class
	private Class<TBusinessObject> mBusinessObjectClass;
	// switch indicating if a connection error occurred during service call
	private boolean mConnectionErrorOccurred;

	/**
	 * Class constructor
	 * 
	 * @param application The applications specific classes (used to retriveCaches)
	 * @param configCacheKey The configCacheKey used by the business object and network cache
	 * @param webServiceCaller Web service caller
	 * @param parser Web service data parser
	 * @param businessObjectClass <TBusinessObject> real class
	 */
	public WebServiceProxy(BaseApplication application, String configCacheKey, WebServiceCaller webServiceCaller, Parser<TBusinessObject> parser,
	        Class<TBusinessObject> businessObjectClass) {
		mApplication = application;
		mConfigCacheKey = configCacheKey;
		mWebServiceCaller = webServiceCaller;
		mParser = parser;
		mBusinessObjectClass = businessObjectClass;
		// Reset again at the start of every network attempt in retrieveBusinessObject.
		mConnectionErrorOccurred = false;
	}

	/**
	 * Retrieve a <TBusinessObject> given an url User the {@link Mode#DEFAULT} retrieve mode (check the business object
	 * cache, then the network cache, then the network)
	 * 
	 * @param url complete Webservice URI (without parameters)
	 * @param listener the technology dependent listener. Note that listener will be weakly used (ie: its father activity may have been destroyed when this
	 *            operation will complete).
	 */
	public void asyncRetrieveBusinessObject(String url, WebServiceProxyListener<TBusinessObject> listener) {
		asyncRetrieveBusinessObject(url, null, Mode.DEFAULT, listener, DEFAULT_RETRIEVE_FROM_CACHE_IN_BG);
	}

	/**
	 * Retrieve a <TBusinessObject> given an url and some parameters Use the {@link Mode#DEFAULT} retrieve mode (check the business object
	 * cache, then the network cache, then the network)
	 * 
	 * @param url complete Webservice URI
	 * @param parameters webservice parameters
	 * @param listener the technology dependent listener. Note that listener will be weakly used (ie: its father activity may have been destroyed when this
	 *            operation will complete).
	 */
	public void asyncRetrieveBusinessObject(String url, Map<String, Object> parameters, WebServiceProxyListener<TBusinessObject> listener) {
		asyncRetrieveBusinessObject(url, parameters, Mode.DEFAULT, listener, DEFAULT_RETRIEVE_FROM_CACHE_IN_BG);
	}

	/**
	 * Retrieve a <TBusinessObject> given an url and some parameters Use the {@link Mode#DEFAULT} retrieve mode (check the business object
	 * cache, then the network cache, then the network)
	 * 
	 * @param url complete Webservice URI
	 * @param parameters webservice parameters
	 * @param listener the technology dependent listener. Note that listener will be weakly used (ie: its father activity may have been destroyed when this
	 *            operation will complete).
	 * @param retriveFromCacheInBg set to true if data retrieving from caches should occur in background
	 */
	public void asyncRetrieveBusinessObject(String url, Map<String, Object> parameters, WebServiceProxyListener<TBusinessObject> listener,
	        boolean retriveFromCacheInBg) {
		asyncRetrieveBusinessObject(url, parameters, Mode.DEFAULT, listener, retriveFromCacheInBg);
	}

	/**
	 * Retrieve a <TBusinessObject> given an url and some parameters
	 * 
	 * @param url complete Webservice URI
	 * @param parameters webservice parameters
	 * @param mode mode of operation
	 * @param listener the technology dependent listener. Note that listener will be weakly used (ie: its father activity may have been destroyed when this
	 *            operation will complete).
	 */
	public void asyncRetrieveBusinessObject(String url, Map<String, Object> parameters, Mode mode, WebServiceProxyListener<TBusinessObject> listener,
	        boolean retriveFromCacheInBg) {
		TBusinessObject bo = null;
		boolean tryToRetriveFromCache = true;

		// Cancel what ever request is currently running
		cancelCurrentTask();
		// Dropping the cancelled task makes isCurrentTaskRunning report false until a new task is
		// launched.
		mCurrentTask = null;

		// With background cache reads, no lookup happens on the calling thread; the task's
		// doInBackground does it with the original mode.
		if (retriveFromCacheInBg) {
			tryToRetriveFromCache = false;
		}

		// Check the business object cache
		Mode cacheOnlyMode = Mode.RETRIEVE_FROM_ANY_CACHE;
		// Maps the requested mode to a cache-only mode, so the synchronous lookup never touches
		// the network. For example DEFAULT falls to the default branch and reads any cache, while
		// BYPASS_NETWORK_CACHE reads only the business object cache.
		switch (mode) {
			case BYPASS_BUSINESS_OBJECT_CACHE:
				cacheOnlyMode = Mode.RETRIEVE_FROM_NETWORK_CACHE_ONLY;
				break;
			case BYPASS_NETWORK_CACHE:
				cacheOnlyMode = Mode.RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY;
				break;
			case BYPASS_ALL_CACHES:
				// No synchronous lookup at all; bo stays null and the network task is launched
				// when connectivity is available.
				tryToRetriveFromCache = false;
				break;
			case RETRIEVE_FROM_NETWORK_CACHE_ONLY_ALTHOUGH_TOO_OLD:
				cacheOnlyMode = Mode.RETRIEVE_FROM_NETWORK_CACHE_ONLY_ALTHOUGH_TOO_OLD;
				break;
			case RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY:
			case RETRIEVE_FROM_NETWORK_CACHE_ONLY:
			case RETRIEVE_FROM_ANY_CACHE:
				cacheOnlyMode = mode;
				break;
			default:
				cacheOnlyMode = Mode.RETRIEVE_FROM_ANY_CACHE;
				break;
		}

		// After a ParsingException bo stays null, so the code below still launches the network
		// task; the listener can get this error and later a result from that task.
		if (tryToRetriveFromCache) {
			try {
				// Cache-only modes set requestNetwork to false, and retrieveBusinessObject throws
				// UnableToRetrieveDataException only when requestNetwork is true, so the catch
				// below is not reached on this path.
				bo = retrieveBusinessObject(url, parameters, cacheOnlyMode);
			} catch (UnableToRetrieveDataException e) {
				throw new RuntimeException("UnableToRetrieveDataException in asyncRetrieveBusinessObject. This exception should never occur with any of the mode RETRIEVE_FROM_XXX modes");
			} catch (ParsingException e) {
				// Dispatch the error to the listener
				if (listener != null)
					listener.onError(AsyncTaskWeak.Error.PARSING_ERROR, null);
			}
		}

		// bo retrieved from cache
		if (bo != null) {
			// Dispatch the response to the listeners
			if (listener != null)
				listener.onCompleted(bo);
		}
		// connectivity available
		else if (NetworkUtils.isNetworkConnectionAvailable(mApplication)) {

			// Launch the async task that will make the WS call
			mCurrentTask = new AsyncTaskWebServiceProxy<WebServiceProxyListener<TBusinessObject>, TBusinessObject>(listener, this, url, parameters, mode);
			try {
				// Throws RejectedExecutionException if the executor refuses the task; mCurrentTask
				// still holds the task that never ran.
				mCurrentTask.execute((Void) null);
			} catch (RejectedExecutionException e) {
				Log.w(TAG, e);
				// Every dispatch in this method checks the listener, since a null listener is
				// accepted.
				if (listener != null)
					listener.onError(AsyncTaskWeak.Error.OTHER, "RejectedExecutionException");
			}
		} else if (listener != null)
			listener.onError(AsyncTaskWeak.Error.CONNECTION_ERROR, null);
	}

	/**
	 * Check if the current asynchronous retrieveBusinessObject operation is running
	 * 
	 * @return true if an asynchronous retrieveBusinessObject is running
	 */
	public boolean isCurrentTaskRunning() {
		boolean isRunning = false;
		if (mCurrentTask != null) {
			switch (mCurrentTask.getStatus()) {
				case RUNNING:
				case PENDING:
					isRunning = true;
					break;
				case FINISHED:
					isRunning = false;
					break;
			}
			// A cancelled task counts as not running even while its background work continues.
			if (mCurrentTask.isCancelled()) {
				isRunning = false;
			}
		}
		return isRunning;
	}

	/**
	 * Stop the current asynchronous task from receiving the events from the listeners. The asynchronous operation will continue to run until its completion but
	 * listener callBacks will never be called.
	 */
	public void cancelCurrentTask() {
		if (mCurrentTask != null) {
			// Only stops delivery to the listener, as the doc states; the background call still
			// completes and still writes to the caches.
			mCurrentTask.cancel(true);
		}
	}

	/**
	 * Retrieve the businessObject given an URI. Will give first the access to the businessObject cache, then ask the networkCache if there's nothing. Will
	 * request the network only if both caches return nothing.
	 * 
	 * @param url complete Webservice URI
	 * @return the retrieved businessObject
	 * @throws UnableToRetrieveDataException If no data was returned by the service
	 * @throws ParsingException if the rawData cannot be parsed
	 */
	public TBusinessObject retrieveBusinessObject(String url) throws UnableToRetrieveDataException, ParsingException {
		return retrieveBusinessObject(url, null, Mode.DEFAULT);
	}

	/**
	 * Retrieve the businessObject given an URI. Will give first the access to the businessObject cache, then ask the networkCache if there's nothing. Will
	 * request the network only if both caches return nothing.
	 * 
	 * @param url complete Webservice URI (without parameters)
	 * @param parameters webservice parameters
	 * @return the retrieved businessObject
	 * @throws UnableToRetrieveDataException If no data was returned by the service
	 * @throws ParsingException if the rawData cannot be parsed
	 */
	public TBusinessObject retrieveBusinessObject(String url, Map<String, Object> parameters) throws UnableToRetrieveDataException, ParsingException {
		return retrieveBusinessObject(url, parameters, Mode.DEFAULT);
	}

	/**
	 * Retrieve a <TBusinessObject> given an url and some parameters
	 * 
	 * @param url complete Webservice URI
	 * @param parameters webservice parameters
	 * @param mode mode of operation
	 * @return the retrieved businessObject
	 * @throws UnableToRetrieveDataException If no data was returned by the service
	 * @throws ParsingException if the rawData cannot be parsed
	 */
	@SuppressWarnings("unchecked")
	public TBusinessObject retrieveBusinessObject(String url, Map<String, Object> parameters, Mode mode) throws UnableToRetrieveDataException,
	        ParsingException {
		boolean getFromBoCache = true;
		boolean getFromNetworkCache = true;
		boolean requestNetwork = true;
		boolean forceReadFromDiskIfTooOld = false;
		// DEFAULT matches no case and keeps all three sources enabled. Only the two BYPASS modes
		// other than BYPASS_BUSINESS_OBJECT_CACHE leave the network enabled without both caches.
		switch (mode) {
			case BYPASS_BUSINESS_OBJECT_CACHE:
				getFromBoCache = false;
				break;
			case BYPASS_NETWORK_CACHE:
				getFromNetworkCache = false;
				break;
			case BYPASS_ALL_CACHES:
				getFromBoCache = false;
				getFromNetworkCache = false;
				break;
			case RETRIEVE_FROM_NETWORK_CACHE_ONLY_ALTHOUGH_TOO_OLD:
				requestNetwork = false;
				getFromBoCache = false;
				// The only mode that passes true to networkCache.get, allowing expired entries.
				forceReadFromDiskIfTooOld = true;
				break;
			case RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY:
				requestNetwork = false;
				getFromNetworkCache = false;
				break;
			case RETRIEVE_FROM_NETWORK_CACHE_ONLY:
				requestNetwork = false;
				getFromBoCache = false;
				break;
			case RETRIEVE_FROM_ANY_CACHE:
				requestNetwork = false;
				break;
		}

		// The raw-type double cast lets the application's cache be used with this proxy's business
		// object type; the element type is not checked at runtime.
		Cache<TBusinessObject, ?> businessObjectCache = (Cache<TBusinessObject, ?>) (Cache) mApplication.getBusinessObjectCache(url, parameters, mConfigCacheKey);
		// Both caches are fetched whatever the mode, because fresh network data and parsed objects
		// are stored in them even under BYPASS_ALL_CACHES.
		Cache<byte[], String> networkCache = mApplication.getNetworkResponseCache(url, parameters, mConfigCacheKey);

		// Compute key
		String key = computeKey(url, parameters);

		BkLog.d(TAG, String.format("retriveBusinessObject called\n    > Computed key: %s\n    > Mode: %s", key, mode));

		TBusinessObject businessObject = null;

		// Try to retrieve from the business object cache
		if (getFromBoCache) {
			businessObject = (TBusinessObject) businessObjectCache.get(key);
		}

		// If nothing was found in the object cache,
		// Try to retrieve the data from the network cache
		if (businessObject == null) {

			// Retrieve raw data from network cache
			String strFeed = null;
			if (getFromNetworkCache) {
				strFeed = networkCache.get(key, forceReadFromDiskIfTooOld);
			}

			// If the data were not found in the network cache,
			// Try to retrieve it from the network
			if (strFeed == null) {
				if (requestNetwork) {
					// call the webserviceCaller to make the call to the webService
					try {
						// Only the network path touches this flag, so after a cache hit it keeps
						// the value from the previous attempt.
						mConnectionErrorOccurred = false;
						Response response = mWebServiceCaller.callWebService(url, parameters, null, Http.class);

						// Store raw data in the network cache
						String strRawData = null;
						byte[] rawData = response.getBytesResponse();
						// Raw bytes are stored before decoding and parsing, so the entry exists
						// even if parsing later fails.
						networkCache.put(key, rawData);
						strRawData = StreamUtils.inputStreamToString(new BufferedInputStream(new ByteArrayInputStream(rawData), 8192));

						strFeed = strRawData;
					} catch (IOException e) {
						// strFeed stays null here, which leads to UnableToRetrieveDataException
						// below.
						mConnectionErrorOccurred = true;
					}
				}
			}

			// If no data were retrieved whether in the network cache
			// or on the server; raise an exception
			if (strFeed == null) {
				// When the network is not allowed, a miss returns null instead of throwing;
				// cache-only callers rely on this.
				if (requestNetwork)
					throw new UnableToRetrieveDataException();
			} else {
				try {
					// Parse raw data
					businessObject = mParser.parse(mBusinessObjectClass, strFeed);
				} catch (ParsingException e) {
					// In case of a parsing error : remove the element from the network cache
					if (getFromNetworkCache) {
						// Only done when this mode reads the network cache. Under
						// BYPASS_NETWORK_CACHE or BYPASS_ALL_CACHES, a freshly stored response
						// that fails to parse is left in place.
						networkCache.eraseEntryInDiskCache(key);
					}
					throw e;
				}
				// Put the parsed object in the business object cache
				businessObjectCache.put(key, businessObject);
			}
		}
		return businessObject;
	}

	/**
	 * Returns true if the proxy encounter a connection error during its last operation
	 * 
	 * @return true if a connection error occur
	 */
	public boolean connectionErrorOccurred() {
		// Reflects only the most recent network attempt, not cache reads.
		return mConnectionErrorOccurred;

	}

	/**
	 * Retrieve the business object from the business object cache given an URI
	 * 
	 * @param url complete Webservice URI
	 * @return the cached business object, or null
	 */
	public TBusinessObject getBusinessObjectFromCache(String url) {
		return getBusinessObjectFromCache(url, null);
	}

	/**
	 * Retrieve the business object from the business object cache given an URI
	 * 
	 * @param url complete Webservice URI
	 * @param parameters webservice parameters
	 * @return the cached business object, or null
	 */
	public TBusinessObject getBusinessObjectFromCache(String url, Map<String, Object> parameters) {
		TBusinessObject businessObject = null;

		try {
			// With this mode, neither the network cache nor the network is read, so strFeed stays
			// null: no parse runs and no UnableToRetrieveDataException is thrown.
			businessObject = retrieveBusinessObject(url, parameters, Mode.RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY);
		} catch (UnableToRetrieveDataException e) {
			Log.e(TAG, "This exception should never occur with the mode RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY", e);
		} catch (ParsingException e) {
			Log.e(TAG, "This exception should never occur with the mode RETRIEVE_FROM_BUSINESS_OBJECT_CACHE_ONLY", e);
		}
		return businessObject;
	}

	/**
	 * Computes the key of an element in cache using its url and parameters
	 * 
	 * @param url complete Webservice URI (without parameters)
	 * @param parameters webservice parameters
	 * @return the element key
	 */
	protected String computeKey(String url, Map<String, Object> parameters) {
		// Copying into a TreeMap sorts parameters by name, so {b=2, a=1} and {a=1, b=2} give the
		// same key. A null map passes null to buildUrl; a null parameter name makes the TreeMap
		// constructor throw NullPointerException.
		TreeMap<String, Object> treeMap = null;
		if (parameters != null)
			treeMap = new TreeMap<String, Object>(parameters);
		return StringUtils.buildUrl(url, treeMap);
	}

}
