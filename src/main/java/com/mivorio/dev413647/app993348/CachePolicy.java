/*
 * Static checks for the caching code: storage counts as writable only while external storage is
 * mounted, and caching and downloading are always allowed.
 */
package com.mivorio.dev413647.app993348;

import android.os.Environment;

/**
 * The cache folder lives on external storage (AudioCacheMap.getDirectory), so writes need it
 * mounted. Downloaded files are kept and queued downloads may start at any time.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isStorageWritable() {
        // Any other state, including a read-only mount, counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean canDownloadNow() {
        return true;
    }
}
