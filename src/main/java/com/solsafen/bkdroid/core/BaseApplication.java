package com.solsafen.bkdroid.core;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.solsafen.bkdroid.cache.Cache;
import com.solsafen.bkdroid.cache.CacheBusinessObjects;
import com.solsafen.bkdroid.cache.CacheImages;
import com.solsafen.bkdroid.cache.CacheNetworkResponse;
import com.solsafen.bkdroid.cache.CacheNone;
import com.solsafen.bkdroid.util.ApplicationUtils;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.BusinessObject;
import com.solsafen.bkdroid.webservices.request.RequestManager;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base implementation of an {@link Application} managing image, business object and network response caches.
 */
public abstract class BaseApplication extends Application {
    /**
     * Default cache key.
     */
    public static final String CONFIG_CACHE_DEFAULT_KEY = "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey";

    /**
     * None cache key.
     */
    public static final String CONFIG_CACHE_NONE_KEY = "com.solsafen.bkdroid.core.BaseApplication.configCacheNoneKey";
    /** tag for logs. */
    private static final String TAG = "BaseApplication";

    /**
     * Map including images cache.
     */
    protected ConcurrentHashMap<String, Cache<byte[], Bitmap>> mImageCacheMap;

    /**
     * Map including pairs of business object and network response caches.
     */
    protected ConcurrentHashMap<String, CachePair> mCachePairMap;

    /**
     * Do not override unless you need a default image cache, if so override
     * {@link #createDefaultImageCache()} to return a valid {@link Cache}.
     * 
     * @return if {@link BaseApplication} should create a default image cache, default
     *         implementation returns {@code false}
     */
    protected boolean hasDefaultImageCache() {
        // Only the flag decides; overriding createDefaultImageCache alone has no effect while this
        // returns false.
        return false;
    }

    /**
     * Do not override unless you need a default business object cache, if so override
     * {@link #createDefaultBusinessObjectCache()} to return a valid {@link Cache}.
     * 
     * @return if {@link BaseApplication} should create a default business objects cache, default
     *         implementation returns {@code false}
     */
    protected boolean hasDefaultBusinessObjectCache() {
        // Only the flag decides; overriding createDefaultBusinessObjectCache alone has no effect
        // while this returns false.
        return false;
    }

    /**
     * Do not override unless you need a default network response cache, if so override
     * {@link #createDefaultNetworkResponseCache()} to return a valid {@link Cache}.
     * 
     * @return if {@link BaseApplication} should create a default network response cache, default implementation
     *         returns {@code false}
     */
    protected boolean hasDefaultNetworkResponseCache() {
        // Only the flag decides; overriding createDefaultNetworkResponseCache alone has no effect
        // while this returns false.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The debuggable flag switches BkLog output on or off for the whole process.
        boolean DEBUGGABLE = ApplicationUtils.isDebuggable(this);
        BkLog.setEnabled(DEBUGGABLE);
        if (DEBUGGABLE) {
            Log.w(TAG, "=============================================================\n"
                    + "/!\\ Warning : Debuggable is TRUE and thus BkLog is ENABLED !");
        }

        // Both maps stay null until this point, so a method reached before onCreate sees null
        // maps.
        mImageCacheMap = new ConcurrentHashMap<String, Cache<byte[], Bitmap>>();
        mCachePairMap = new ConcurrentHashMap<String, CachePair>();

        // Start as CacheNone so the default pair never holds a null cache when the matching
        // has-method returns false.
        Cache<BusinessObject, BusinessObject> cacheBusinessObject = new CacheNone<BusinessObject, BusinessObject>();
        Cache<byte[], String> cacheNetwork = new CacheNone<byte[], String>();

        // The default key always gets an entry. A null from createDefaultImageCache makes put
        // throw, because ConcurrentHashMap rejects null values.
        if (hasDefaultImageCache()) {
            mImageCacheMap.put(CONFIG_CACHE_DEFAULT_KEY, createDefaultImageCache());
        } else {
            mImageCacheMap.put(CONFIG_CACHE_DEFAULT_KEY, new CacheNone<byte[], Bitmap>());
        }

        mImageCacheMap.put(CONFIG_CACHE_NONE_KEY, new CacheNone<byte[], Bitmap>());

        if (hasDefaultBusinessObjectCache()) {
            cacheBusinessObject = createDefaultBusinessObjectCache();
        }

        if (hasDefaultNetworkResponseCache()) {
            cacheNetwork = createDefaultNetworkResponseCache();
        }

        // The default pair is registered before the cleanup thread starts, so that thread visits
        // it.
        CachePair cachePair = new CachePair(cacheBusinessObject, cacheNetwork);
        mCachePairMap.put(CONFIG_CACHE_DEFAULT_KEY, cachePair);

        CachePair cachePairNone = new CachePair(new CacheNone<BusinessObject, BusinessObject>(),
                new CacheNone<byte[], String>());
        mCachePairMap.put(CONFIG_CACHE_NONE_KEY, cachePairNone);

        // Clean the disk caches out of the main thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs while onCreate returns; flushDiskCaches or cleanUpDiskCaches called
                // meanwhile wait on the same map monitors.
                BaseApplication.this.cleanUpDiskCaches();
            }
        }).start();

        RequestManager.getInstance().setApplicationContext(getApplicationContext());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BkLog.d(TAG, "Flushed memory cache because of low memory.");
        // Only memory copies are dropped; disk contents stay.
        flushMemoryCaches();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        // Cleanup runs on the calling thread and finishes before super.onTerminate.
        cleanUpDiskCaches();
        super.onTerminate();
    }

    /**
     * Call this method in {@link #onLowMemory()} to flush the memory caches.
     */
    public void flushMemoryCaches() {

        // Null before onCreate has run; the method then does nothing.
        if (mImageCacheMap != null) {
            for (Cache<byte[], Bitmap> cache : mImageCacheMap.values()) {
                cache.flushMemoryCache();
            }
        }

        if (mCachePairMap != null) {
            for (CachePair cachePair : mCachePairMap.values()) {
                // Every registered pair holds two non-null caches, since nulls are replaced by
                // CacheNone, so no null check is needed.
                cachePair.getBusinessObjectCache().flushMemoryCache();
                cachePair.getNetworkResponseCache().flushMemoryCache();
            }
        }
    }

    /**
     * Call this method to flush the disk caches.
     */
    public void flushDiskCaches() {

        // Monitors are taken image map first, then pair map, the same order as cleanUpDiskCaches;
        // keep that order. put does not take these monitors, so entries added during the loop may
        // or may not be visited.
        synchronized (mImageCacheMap) {
            if (mImageCacheMap != null) {
                for (Cache<byte[], Bitmap> cache : mImageCacheMap.values()) {
                    cache.flushDiskCache();
                }
            }
        }

        synchronized (mCachePairMap) {
            if (mCachePairMap != null) {
                for (CachePair cachePair : mCachePairMap.values()) {
                    cachePair.getBusinessObjectCache().flushDiskCache();
                    cachePair.getNetworkResponseCache().flushDiskCache();
                }
            }
        }

    }

    /**
     * Call this method to clean up the disk caches.
     */
    public void cleanUpDiskCaches() {

        // Same lock order as flushDiskCaches: image map, then pair map.
        synchronized (mImageCacheMap) {
            if (mImageCacheMap != null) {
                for (Cache<byte[], Bitmap> cache : mImageCacheMap.values()) {
                    cache.cleanUpDiskCache();
                }
            }
        }

        synchronized (mCachePairMap) {
            if (mCachePairMap != null) {
                for (CachePair cachePair : mCachePairMap.values()) {
                    cachePair.getBusinessObjectCache().cleanUpDiskCache();
                    cachePair.getNetworkResponseCache().cleanUpDiskCache();
                }
            }
        }
    }

    /**
     * Creates a default {@link Cache}. This is used by {@link BaseApplication} to
     * initialize the image cache.
     * 
     * @return a {@link Cache} used by {@link BaseApplication} after
     *         initialization.
     */
    protected Cache<byte[], Bitmap> createDefaultImageCache() {
        // Called only when hasDefaultImageCache returns true; the application is passed as
        // context.
        return new CacheImages(this);
    }

    /**
     * Creates a default {@link Cache} that cache business objects. This is used by
     * {@link BaseApplication} to initialize the base app cache.
     * 
     * @return a {@link Cache} used by {@link BaseApplication} after
     *         initialization.
     */
    protected Cache<BusinessObject, BusinessObject> createDefaultBusinessObjectCache() {
        // Called only when hasDefaultBusinessObjectCache returns true.
        return new CacheBusinessObjects(this);
    }

    /**
     * Creates a default {@link Cache} to cache network responses. This is used by {@link BaseApplication} to
     * initialize the base app cache.
     * 
     * @return a {@link Cache} used by {@link BaseApplication} after
     *         initialization.
     */
    protected Cache<byte[], String> createDefaultNetworkResponseCache() {
        // Called only when hasDefaultNetworkResponseCache returns true.
        return new CacheNetworkResponse(this);
    }

    /**
     * Get the default cache.
     * 
     * @return the default cache.
     */
    public final Cache<byte[], Bitmap> getDefaultImageCache() {
        // Always non-null after onCreate, because the default key is always filled there.
        return mImageCacheMap.get(CONFIG_CACHE_DEFAULT_KEY);
    }

    /**
     * Add an image {@link Cache} in the cache map.
     * 
     * @param configCacheKey The cache key
     * @param cache The cache
     */
    public final void addImageCache(String configCacheKey, Cache<byte[], Bitmap> cache) {
        // Only the default key is rejected; any other key replaces an existing entry. A null key
        // or cache passes this check and then makes put throw NullPointerException.
        if (CONFIG_CACHE_DEFAULT_KEY.equals(configCacheKey)) {
            throw new RuntimeException("Error this key is used by system, choose another key !");
        }

        mImageCacheMap.put(configCacheKey, cache);
    }

    /**
     * Get the cache key to use. The default implementation simply returns the cache key.
     * 
     * @param url The url that will be used in the request
     * @param parameters The map of parameters. this is expected to be or not used
     * @param configCacheKey The caching configuration key
     * @return The cache key to use.
     */
    protected String getImageCacheKey(String url, SortedMap<String, Object> parameters, String configCacheKey) {
        // Subclasses may map url and parameters to another key; that key must be registered or
        // getImageCache returns null.
        return configCacheKey;
    }

    /**
     * Get a specific {@link Cache} from the cache map.
     * 
     * @return a specific {@link Cache} from the cache map, or {@code null} if
     *         no cache is registered for the key
     */
    public final Cache<byte[], Bitmap> getImageCache(String url, SortedMap<String, Object> parameters, String configCacheKey) {
        String cacheKey = getImageCacheKey(url, parameters, configCacheKey);
        // Returns null for an unregistered key, unlike the business object and network response
        // getters.
        return mImageCacheMap.get(cacheKey);
    }

    /**
     * Get the default business object cache.
     * 
     * @return the default business object cache.
     */
    public final Cache<BusinessObject, BusinessObject> getDefaultBusinessObjectCache() {
        // Throws NullPointerException if called before onCreate, when the map is still null.
        return mCachePairMap.get(CONFIG_CACHE_DEFAULT_KEY).getBusinessObjectCache();
    }

    /**
     * Get the cache key to use. The default implementation simply returns the config cache key.
     * 
     * @param url The url that will be used in the request
     * @param parameters The map of parameters. this is expected to be or not used
     * @param configCacheKey The caching configuration key
     * @return The cache key to use.
     */
    protected String getBusinessObjectCacheKey(String url, Map<String, Object> parameters,
            String configCacheKey) {
        // Whatever key is returned must be registered with addCachePair or by onCreate.
        return configCacheKey;
    }

    /**
     * Get a specific business object {@link Cache} from the cache map.
     *
     * @param url The URL to use for the request. Many caches might use parameters as part of the key.
     * @param parameters The parameters that will be passed to the method. Many caches might use parameters as part
     *            of the key.
     * @param configCacheKey The configuration key provided when using the request
     * @return a specific {@link Cache} from the cache map
     */
    public final Cache<BusinessObject, BusinessObject> getBusinessObjectCache(String url,
            Map<String, Object> parameters, String configCacheKey) {
        String cacheKey = getBusinessObjectCacheKey(url, parameters, configCacheKey);
        // An unregistered key makes get return null and this line throw NullPointerException
        // instead of returning null.
        return mCachePairMap.get(cacheKey).getBusinessObjectCache();
    }

    /**
     * Add a pair of business object and network response {@link Cache} in the cache map.
     * 
     * @param configCacheKey The cache key
     * @param cacheBo The business object {@link Cache}, or {@code null} for no caching.
     * @param cacheNetwork The network response {@link Cache}, or {@code null} for no caching.
     */
    public final void addCachePair(String configCacheKey, Cache<BusinessObject, BusinessObject> cacheBo,
            Cache<byte[], String> cacheNetwork) {
        // Only the default key is rejected; a null key makes put throw NullPointerException.
        if (CONFIG_CACHE_DEFAULT_KEY.equals(configCacheKey)) {
            throw new RuntimeException("Error : this key is used by system, choose another key !");
        }

        Cache<BusinessObject, BusinessObject> cacheBusinessObject = cacheBo;
        Cache<byte[], String> cacheNetworkResponse = cacheNetwork;

        // Null means no caching: CacheNone stands in so callers never get a null cache from the
        // pair.
        if (cacheBo == null)
            cacheBusinessObject = new CacheNone<BusinessObject, BusinessObject>();

        if (cacheNetwork == null)
            cacheNetworkResponse = new CacheNone<byte[], String>();

        CachePair cachePair = new CachePair(cacheBusinessObject, cacheNetworkResponse);
        // Replaces any pair already stored under this key, including CONFIG_CACHE_NONE_KEY.
        mCachePairMap.put(configCacheKey, cachePair);

    }

    /**
     * Get the default network response cache.
     * 
     * @return the default network response cache.
     */
    public final Cache<byte[], String> getDefaultNetworkResponseCache() {
        return mCachePairMap.get(CONFIG_CACHE_DEFAULT_KEY).getNetworkResponseCache();
    }

    /**
     * Get the cache key to use. The default implementation simply returns the config cache key.
     * 
     * @param url The url that will be used in the request
     * @param parameters The map of parameters. this is expected to be or not used
     * @param configCacheKey The caching configuration key
     * @return The cache key to use.
     */
    protected String getNetworkResponseCacheKey(String url, Map<String, Object> parameters,
            String configCacheKey) {
        // Whatever key is returned must be registered with addCachePair or by onCreate.
        return configCacheKey;
    }

    /**
     * Get a specific network response {@link Cache} from the cache map.
     * 
     * @param url The URL to use for the request. Many caches might use parameters as part of the key.
     * @param parameters The parameters that will be passed to the method. Many caches might use parameters as part
     *            of the key.
     * @param configCacheKey The configuration key provided when using the request
     * @return a specific {@link Cache} from the cache map
     */
    public final Cache<byte[], String> getNetworkResponseCache(String url,
            Map<String, Object> parameters, String configCacheKey) {
        String cacheKey = getNetworkResponseCacheKey(url, parameters, configCacheKey);
        // An unregistered key makes get return null and this line throw NullPointerException.
        return mCachePairMap.get(cacheKey).getNetworkResponseCache();
    }
}
