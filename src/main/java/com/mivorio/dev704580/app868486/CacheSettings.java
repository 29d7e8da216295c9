package com.mivorio.dev704580.app868486;

import android.os.Environment;

/**
 * The cache's settings. The program has no settings screen, so caching is on and queued
 * downloads are started only by the user.
 */
public final class CacheSettings {
    private static final boolean cachingEnabled = true;
    private static final boolean autoDownloadEnabled = false;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /**
     * The cache directory lies on external storage, so it is usable only while that is mounted
     * writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
