/*
 * Bundles one business object cache with one network response cache, so BaseApplication can
 * register both under a single key in its pair map and flush or clean up both together; the pair
 * cannot be changed once built.
 */
package com.solsafen.bkdroid.core;

import com.solsafen.bkdroid.cache.Cache;
import com.solsafen.bkdroid.webservices.BusinessObject;

/**
 * Keeps a pair of caches.
 */
class CachePair {
    private Cache<BusinessObject, BusinessObject> mCacheBusinessObject;
    private Cache<byte[], String> mCacheNetworkResponse;

    /**
     * Keeps the references as given; addCachePair passes CacheNone for any null cache, since
     * callers invoke methods on the returned caches without null checks.
     */
    public CachePair(Cache<BusinessObject, BusinessObject> cacheBusinessObject,
            Cache<byte[], String> cacheNetworkResponse) {
        mCacheBusinessObject = cacheBusinessObject;
        mCacheNetworkResponse = cacheNetworkResponse;
    }

    /**
     * @return the mCacheBusinessObject
     */
    public Cache<BusinessObject, BusinessObject> getBusinessObjectCache() {
        return mCacheBusinessObject;
    }

    /**
     * @return the mCacheNetworkResponse
     */
    public Cache<byte[], String> getNetworkResponseCache() {
        return mCacheNetworkResponse;
    }
}
