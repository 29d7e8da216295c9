package com.mivorio.dev704580.app868486;

/**
 * One record of an AudioCacheMap: the cache state of a remote track, whether its file has been
 * downloaded, the file's name inside the cache directory and the playback progress kept for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * The record of a track the cache does not hold. Shared: never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
