/*
 * Keeps the disk cache duration and a subdirectory under the given path, creating that
 * subdirectory when constructed. It implements read without a flag and flush on top of that
 * directory; CachingStrategyByteArrayToFile supplies the per-key read, write, clean-up and erase.
 */
package com.solsafen.bkdroid.cache;

import java.io.File;

public abstract class CachingStrategyBase<CachedObject> extends CachingStrategy<CachedObject> {

    private static final long DEFAULT_DISK_CACHE_DURATION = 86400000; // 1 day in milliseconds
    private static final String TAG = CachingStrategyBase.class.getSimpleName();

    private long mCacheDuration = DEFAULT_DISK_CACHE_DURATION;
    protected File mCachePath;
    protected File mSubDir;

    public CachingStrategyBase(File cachePath, String subDirName, boolean hideFromMediaScanner) {
        mCachePath = cachePath;
        mSubDir = new File(cachePath, subDirName);
        mSubDir.mkdirs();

        if (hideFromMediaScanner) {
            File noMediaFile = new File(mSubDir, ".nomedia");
            noMediaFile.mkdirs();
        }
    }

    @Override
    CachedObject read(String key) {
        // Passing false means an entry older than the cache duration is not forced back from disk.
        return this.read(key, false);
    }

    @Override
    void setCacheDuration(long duration) {
        mCacheDuration = duration;
    }

    @Override
    long getCacheDuration() {
        return mCacheDuration;
    }

    @Override
    void flush() {
        // delete all files from the cache
        if (mSubDir.exists()) {
            // Only files directly in the subdirectory and files one level down are deleted; the
            // nested directories themselves stay.
            for (File file : mSubDir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    for (File subFile : file.listFiles()) {
                        subFile.delete();
                    }
                }
            }
        }
    }
}
