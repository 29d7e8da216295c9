package com.mivorio.dev704580.app868486;

import android.support.annotation.NonNull;

/**
 * Told of each cache item state change: AudioCacheMap calls its statusListener, and
 * AudioCacheService rebroadcasts the change and passes it on.
 */
public interface StatusCallback {
    void onStatusChanged(@NonNull String fileName, @NonNull CacheItem.CacheState state);
}
