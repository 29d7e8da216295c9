package com.mivorio.dev704580.app868486;

/**
 * Marks a service a screen keeps a handle to while it loads track data (AudioCacheService).
 */
public interface MetadataLoader {
}
