package com.mivorio.dev704580.app868486;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of remote tracks, keyed by the track's URL, in least recently used order.
 * When a new record would go past the capacity, the least recently used record is dropped and
 * its downloaded file deleted; deleteListener is told the outcome. Every state change is passed
 * to statusListener. All methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(@NonNull String key, @NonNull String path, boolean isSuccess);
    }

    /**
     * A map that stands for "no cache"; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    public volatile DeleteListener deleteListener;
    public volatile StatusCallback statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Files are kept under the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev704580.app868486/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the URL: its last path segment, made unique by the URL's
     * hash. Example: "http://host/a/song.mp3" gives ".../1f2e3d4c_song.mp3".
     */
    public String createFilePath(@NonNull String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "track";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    @NonNull
    public synchronized CacheItem getItem(@NonNull String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the map holds a record for the URL.
     */
    public synchronized boolean hasItem(@NonNull String key) {
        return items.containsKey(key);
    }

    /**
     * True when the URL's file has been downloaded.
     */
    public synchronized boolean isCached(@NonNull String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheState getState(@NonNull String key) {
        return getItem(key).state;
    }

    public synchronized String getFileName(@NonNull String key) {
        return getItem(key).fileName;
    }

    /**
     * The full path of the URL's file, or "" when it has none.
     */
    public synchronized String getFilePath(@NonNull String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public void setFilePath(@NonNull String key, @NonNull String path) {
        synchronized (this) {
            obtain(key).fileName = new File(path).getName();
        }
        trim();
    }

    public void setDownloaded(@NonNull String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        trim();
    }

    public void setProgress(@NonNull String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    public void setState(@NonNull String key, @NonNull CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        trim();
        notifyStatus(key, state);
    }

    public void setProgressAndState(@NonNull String key, int progress, @NonNull CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = state;
        }
        trim();
        notifyStatus(key, state);
    }

    /**
     * Copies in every record of other; where both hold a URL, other's record wins.
     */
    public void merge(@NonNull AudioCacheMap other) {
        List<String> keys = other.keys();
        synchronized (this) {
            for (String key : keys) {
                CacheItem from = other.getItem(key);
                CacheItem item = obtain(key);
                item.state = from.state;
                item.downloaded = from.downloaded;
                item.fileName = from.fileName;
                item.progress = from.progress;
            }
        }
        trim();
    }

    /**
     * The URLs held, least recently used first.
     */
    public synchronized List<String> keys() {
        return new ArrayList<>(items.keySet());
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusCallback listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Drops the least recently used records past the capacity and deletes their files.
     */
    private void trim() {
        List<String> droppedKeys = new ArrayList<>();
        List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName.length() > 0) {
                    droppedKeys.add(eldest.getKey());
                    droppedPaths.add(new File(getDirectory(), item.fileName).getAbsolutePath());
                }
                it.remove();
            }
        }
        for (int i = 0; i < droppedKeys.size(); i++) {
            final String key = droppedKeys.get(i);
            final String path = droppedPaths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(key, path, isSuccess);
                }
            }).execute(path);
        }
    }
}
