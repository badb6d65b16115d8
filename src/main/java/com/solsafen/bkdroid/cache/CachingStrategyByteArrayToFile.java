package com.solsafen.bkdroid.cache;

import android.util.Log;

import com.solsafen.bkdroid.util.FileUtils;

import java.io.File;

/**
 * Implementation that's cache the byte[] passed to a file. The file name is the key.
 * 
 * 
 */
public class CachingStrategyByteArrayToFile extends CachingStrategyBase<byte[]> {

    private static final String TAG = CachingStrategyByteArrayToFile.class.getSimpleName();

    /**
     * Set the root subtree of a directory where files might be stored
     * 
     * @param cachePath
     *            The parent directory where the cacheDirectory name should be used
     * @param subDirName
     *            The subDir name
     * @param hideFromMediaScanner
     *            Set to false to not hide the cache directory from media scanners.
     */
    public CachingStrategyByteArrayToFile(File cachePath, String subDirName, boolean hideFromMediaScanner) {
        super(cachePath, subDirName, hideFromMediaScanner);
    }

    @Override
    byte[] read(String key, boolean forceReadIfTooOld) {
        byte[] returnValue = null;

        if (mSubDir.exists()) {

            File fileItem = new File(mSubDir, key);
            // Holds the current time, not a delta; the age is this value minus lastModified.
            long deltaDuration = System.currentTimeMillis();

            // read from disk if
            // - force read from disk AND the file exists
            // - the file exists AND hasn't been modified for a too long time
            if ((forceReadIfTooOld && fileItem.exists())
                    || (fileItem.exists() && (deltaDuration - fileItem.lastModified()) <= this.getCacheDuration())) {
                try {
                    byte[] fileContent = FileUtils.readBytes(new File(mSubDir, key));
                    returnValue = fileContent;
                } catch (Exception e) {
                    // Read errors are logged and reported as a miss (null).
                    Log.w(TAG, e);
                }
            }

        }

        return returnValue;
    }

    @Override
    void write(String key, byte[] objectToPutInCache) {
        // The write is skipped when the subdirectory is missing, and write errors are logged, not
        // thrown.
        if (mSubDir.exists()) {
            File cachedFile = FileUtils.createFileIfNeeded(mSubDir, key);

            try {
                FileUtils.writeBytes(objectToPutInCache, cachedFile);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    void cleanUpTooOldData() {
        long now = System.currentTimeMillis();

        // delete the too old files from the cache
        if (mSubDir.exists()) {
            for (File file : mSubDir.listFiles()) {
                if (file.isFile()) {
                    // Same boundary as read: a file exactly one duration old is kept.
                    if (now - file.lastModified() > this.getCacheDuration()) {
                        file.delete();
                    }
                } else if (file.isDirectory()) {
                    // Only one level of subdirectories is scanned.
                    for (File subFile : file.listFiles()) {
                        if (now - subFile.lastModified() > this.getCacheDuration()) {
                            subFile.delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    void eraseEntry(String key) {
        if (mSubDir.exists()) {
            File file = new File(mSubDir, key);
            // A missing file makes this a no-op; the delete result is ignored.
            file.delete();
        }
    }

}
