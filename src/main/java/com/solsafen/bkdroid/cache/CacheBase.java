package com.solsafen.bkdroid.cache;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.solsafen.bkdroid.util.DigestUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-level cache. An in-memory LRU map of converted objects sits in front of a CachingStrategy
 * that stores the raw input objects. Keys are MD5-hashed before they reach either level.
 */
public abstract class CacheBase<CachedObjectIn, CachedObjectOut> implements Cache<CachedObjectIn, CachedObjectOut> {

    private static final String EXTERNAL_STORAGE_CACHE_BASE_DIR = "/Android/data/";
    private static final String FIRST_LEVEL_SUB_DIR_NAME = "cache";

    private static final String TAG = CacheBase.class.getSimpleName();

    private Map<String, CachedObjectOut> mHashMap;
    private CachingStrategy<CachedObjectIn> mCachingStrategy;
    private boolean mMemoryCacheEnabled;

    /**
     * Running sum of calculateWeight over the values held in mHashMap. Only the put, remove and
     * clear overrides in LruLinkedHashMap update it.
     */
    private long mTotalMemoryCacheWeight;

    // Once the total weight of the memory cache exceeds the max total weight, the eldest entries are removed
    // according to the LRU algorithm.
    private static final long DEFAULT_MAX_TOTAL_WEIGHT = 500;

    /**
     * Bounds the map by total weight instead of entry count. removeEldestEntry is consulted after
     * a new key is inserted, so at most one eldest entry goes per insertion.
     */
    private class LruLinkedHashMap extends LinkedHashMap<String, CachedObjectOut> {

        public LruLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
            super(initialCapacity, loadFactor, accessOrder);
        }

        @Override
        public CachedObjectOut remove(Object key) {
            // Locks the inner map so the value change and the shared weight counter update happen
            // together.
            synchronized (this) {
                CachedObjectOut returnValue = super.remove(key);
                if (returnValue != null) {
                    // A null result means the key was absent, so the counter is left unchanged.
                    mTotalMemoryCacheWeight -= calculateWeight(returnValue);
                }
                return returnValue;
            }
        }

        @Override
        public CachedObjectOut put(String key, CachedObjectOut value) {
            synchronized (this) {
                // When a key is replaced, the old weight comes off and the new one goes on. For
                // example, replacing a weight-10 value with a weight-4 value changes the total by
                // -6.
                CachedObjectOut returnValue = super.put(key, value);
                if (returnValue != null) {
                    mTotalMemoryCacheWeight -= calculateWeight(returnValue);
                }
                mTotalMemoryCacheWeight += calculateWeight(value);
                return returnValue;
            }
        }

        @Override
        public void clear() {
            synchronized (this) {
                super.clear();
                mTotalMemoryCacheWeight = 0;
            }
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedObjectOut> eldest) {
            synchronized (this) {
                // With the default weight of 1 and a maximum of 500, inserting the 501st entry
                // drops the least recently accessed one.
                return mTotalMemoryCacheWeight > CacheBase.this.getMaxTotalWeight();
            }
        };
    };

    /**
     * Define a base directory where to cache the files.
     * 
     * @param application
     *            The application whose package name is used in the directory path
     */
    public static File getNormalizedCacheDirectory(Application application) {
        // For package p this gives <external storage>/Android/data/p/cache.
        File cacheDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), String.format("%s%s/%s",
                    EXTERNAL_STORAGE_CACHE_BASE_DIR, application.getPackageName(), FIRST_LEVEL_SUB_DIR_NAME));
        } else {
            Log.w(TAG, "Using getCacheDir !!! This doesn't seam to work !!!");
            // Used whenever external storage is not fully mounted, including when it is mounted
            // read-only.
            cacheDir = application.getCacheDir();
        }
        return cacheDir;
    }

    public CacheBase(Application application, String nameSuffix) {
        File cacheDir = getNormalizedCacheDirectory(application);
        // newDefaultCachingStrategy runs during the superclass constructor, so overrides must not
        // rely on subclass instance fields.
        init(newDefaultCachingStrategy(cacheDir, nameSuffix));
    }

    public CacheBase(Application application, String nameSuffix, boolean hideFromMediaScanner) {
        File cacheDir = getNormalizedCacheDirectory(application);
        init(newDefaultCachingStrategy(cacheDir, nameSuffix, hideFromMediaScanner));
    }

    public CacheBase(File cachePath, String nameSuffix) {
        init(newDefaultCachingStrategy(cachePath, nameSuffix));
    }

    public CacheBase(CachingStrategy<CachedObjectIn> cachingStrategy) {
        init(cachingStrategy);
    }

    private void init(CachingStrategy<CachedObjectIn> cachingStrategy) {
        // Access-ordered map so that eviction follows the LRU order.
        mHashMap = Collections.synchronizedMap(new LruLinkedHashMap(100, 0.75f, true));
        mCachingStrategy = cachingStrategy;
        mMemoryCacheEnabled = true;
    }

    /**
     * The default of 1 per entry turns getMaxTotalWeight into a plain entry-count limit.
     */
    protected long calculateWeight(CachedObjectOut object) {
        return 1;
    };

    protected long getMaxTotalWeight() {
        return DEFAULT_MAX_TOTAL_WEIGHT;
    }

    @Override
    public CachedObjectOut get(String key) {
        return get(key, false);
    }

    @Override
    public CachedObjectOut get(String key, boolean forceReadFromDiskIfTooOld) {
        // Hashed once here so the memory lookup and the disk lookup use the same key.
        key = computeKey(key);
        CachedObjectOut returnValue = null;
        // First we look in memory
        if (mMemoryCacheEnabled) {
            returnValue = mHashMap.get(key);
        }
        if (returnValue == null) {
            // A disk miss or a failed conversion leaves returnValue null, and nothing is stored in
            // memory.
            CachedObjectIn objectReadFromDiskIn = mCachingStrategy.read(key, forceReadFromDiskIfTooOld);
            returnValue = this.convertCachedObject(objectReadFromDiskIn);
            // we also check that the memory cache is enabled. The cache
            // could
            // be disable after initialization
            if (returnValue != null && mMemoryCacheEnabled) {
                mHashMap.put(key, returnValue);
            }

        }
        return returnValue;
    }

    /**
     * A null cachedObject is ignored and null is returned.
     */
    public CachedObjectOut put(String key, CachedObjectIn cachedObject) {
        CachedObjectOut objectToStoreInMemory = null;

        if (cachedObject != null) {
            key = computeKey(key);
            // A disk duration of zero or less skips the disk write, but the memory cache is still
            // updated.
            if (mCachingStrategy.getCacheDuration() > 0) {
                mCachingStrategy.write(key, cachedObject);
            }
            // we also check that the memory cache is enabled. The cache could
            // be
            // disable after initialization
            if (mMemoryCacheEnabled) {
                // Returns the previous in-memory value for this key, not the new one.
                objectToStoreInMemory = mHashMap.put(key, this.convertCachedObject(cachedObject));
            }
        }
        return objectToStoreInMemory;
    }

    /**
     * Returns the MD5 hash of the given key, used as the cache key.
     * 
     * @return the hashed key
     */
    private String computeKey(String key) {
        return DigestUtils.getMd5Hash(key);
    }

    public void flushMemoryCache() {
        // Only memory entries are dropped; files on disk remain.
        mHashMap.clear();
    }

    public void setDiskCacheDuration(long duration) {
        mCachingStrategy.setCacheDuration(duration);
    }

    public long getDiskCacheDuration() {
        return mCachingStrategy.getCacheDuration();
    }

    /**
     * Enables memory cache.
     * 
     * @param enabled
     *            Default enabled.
     */
    public void enableMemoryCache(boolean enabled) {
        // Disabling stops memory reads and writes but keeps existing entries, which are used again
        // if it is re-enabled.
        mMemoryCacheEnabled = enabled;
    }

    public void cleanUpDiskCache() {
        // remove too old entries using the caching strategy
        mCachingStrategy.cleanUpTooOldData();
    }

    public void flushDiskCache() {
        mCachingStrategy.flush();
    }

    public void eraseEntryInDiskCache(String key) {
        // Hashed like get and put so the same file is targeted. Any in-memory copy stays.
        mCachingStrategy.eraseEntry(computeKey(key));
    }

    /**
     * Writes through this map still pass through the weight-tracking overrides.
     */
    protected Map<String, CachedObjectOut> getHashMap() {
        return mHashMap;
    }

    protected abstract CachedObjectOut convertCachedObject(CachedObjectIn objectToPutInCacheIn);

    protected abstract CachingStrategy<CachedObjectIn> newDefaultCachingStrategy(File cacheDir, String subDirName);

    protected abstract CachingStrategy<CachedObjectIn> newDefaultCachingStrategy(File cacheDir, String subDirName,
            boolean hideFromMediaScanner);

}
