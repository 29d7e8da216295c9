/*
 * Keeps the audio download cache for one selected cache file at a time: an AudioCacheMap of items
 * keyed by source uri, plus helper services that download files and save, load and update cache
 * files, all started by explicit intents and answered through local broadcasts. Commands arrive in
 * onStartCommand or through the public methods of the instance handed out by onBind. Results come
 * back to four inner receivers, which update the map, the counters and the foreground
 * notification, and re-broadcast them as AudioCache events. Shared state includes currentCache and
 * currentCacheName, the in-flight save and load names that block duplicate requests,
 * pendingDownloads with activeDownloads for the foreground notification, and the static cacheMaps
 * registry through which maps are handed over by name. Receivers are registered in onCreate before
 * any command is handled and unregistered in onDestroy, which also starts a last save when the
 * cache changed.
 */
package com.mivorio.dev704580.app868486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service (onStartCommand) and as a bound one (onBind). Every piece of
 * mutable state below belongs to this one instance except cacheMaps, which is static.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * Each receiver is non-null only between onCreate and onDestroy. The null checks in onCreate
     * keep a receiver from being registered twice, and onDestroy nulls each one after
     * unregistering it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service adopts: in the constructor call below, in switchToCache and
     * in the merge path of the loader receiver. It turns a map's delete outcome into a DELETED
     * broadcast or an ERROR broadcast that carries the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(@NonNull final String key, @NonNull final String path, final boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for the active cache name, created with the same 1024 capacity that
     * getMaxCacheEntries reports. onDestroy sets it to null, which is why the public accessors
     * below check it before use.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, mapDeleteListener);
    /**
     * Empty until selectCache picks a name. While it is empty, SAVE_CACHE and LOAD_CACHE without a
     * FILENAME extra have no name to fall back on, so they do nothing.
     */
    private String currentCacheName = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save under the same name
     * until a SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. startLoader refuses to repeat a load of this name
     * until a loader broadcast for it clears the field.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save finishes. The saver receiver starts it after any save
     * outcome, and startLoader clears it when that name is loaded directly.
     */
    private String pendingLoadName = "";
    /**
     * Uris that are queued or downloading. It is set to null rather than left empty when the last
     * one is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startForegroundNotification calls not yet matched by a finished, cancelled or failed
     * download. When it falls to zero or below it is clamped to 0, a save runs if the cache
     * changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * isModified compares these two wall-clock times. Every item status change and every load sets
     * lastChangeTime, and only a confirmed save sets lastSaveTime. For example, a change at 1000
     * ms and a save at 900 ms count as modified.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Registry of maps by cache file name, created by the first registerMap call and read by
     * getMap. Because it is static, it is not tied to any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second listener. When non-null, it gets each status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusCallback statusListener;
    /**
     * Attached to the current map. Each item state change first marks the cache modified through
     * lastChangeTime, then is broadcast with the state's enum name and the item key.
     */
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(@NonNull String fileName, @NonNull CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * Creates the notification channel and all four receivers. Android always runs onCreate before
     * the first onStartCommand, so the results of helpers started by any command can be received.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // channel id used in getNotificationBuilder; the channel has low importance, no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY instance with a fresh map, so the listener below
        // is never attached to the EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(1024, mapDeleteListener);
        currentCache.statusListener = cacheStatusListener;

        // Listens for the five downloader result actions. Every filter here adds CATEGORY_DEFAULT,
        // so it matches intents that carry that category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev704580.app868486.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev704580.app868486.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev704580.app868486.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight names here lets the first save or load of any name go
                // ahead.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means that if the system kills the
     * service, it is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
            // Falls back to the current cache name when FILENAME is missing or empty. For example,
            // SAVE_CACHE with no FILENAME while currentCacheName is "main" saves "main". When both
            // are empty, fileName stays null or empty and startSaver does nothing.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            // With ONLY_IF_CHANGED set, the save depends on isModified. Without it the save is
            // always requested, still subject to the checks in startSaver.
            if (!intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY and AUTOPLAY_INTENT are passed on to the downloader. They come back in its
            // DOWNLOADED broadcast, where the PendingIntent is sent.
            final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev704580.app868486.AudioCache.action.DELETE")) {
            // Deletion of the local file happens in the background; the result is reported as a
            // DELETED or ERROR broadcast.
            final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads, and the receivers subtract one per finished download.
     * Calling startForeground again with the same id replaces the single notification instead of
     * adding another.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentCacheName; when that name is empty, startSaver does nothing.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    private void saveCache(@NonNull final String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Skips an empty name, a null map, or a name that is already being saved. The map is
     * registered before the saver starts, so getMap returns it under that name. ContextCompat
     * starts a foreground service on Android O and later and uses a plain start below that.
     */
    private void startSaver(@NonNull final String fileName, @NonNull final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, map);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores an empty name and a repeat of the load in flight. loadingFileName is cleared by the
     * loader receiver: by LOADED for the current name, and by CANCELLED, FILE_NOT_FOUND or ERROR
     * for that name. The loader is started with plain startService, unlike the saver.
     */
    final void startLoader(@NonNull final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingLoadName))
                this.pendingLoadName = "";
        }
    }

    /**
     * A null map removes the name, and an empty name is ignored. For example, registerMap("a", m)
     * followed by registerMap("a", null) makes getMap("a") return null again.
     */
    public static void registerMap(@NonNull final String fileName, @Nullable final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(fileName, map);
                } else
                    AudioCacheService.cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, and for a name that was
     * never registered or has been removed.
     */
    @Nullable
    public static AudioCacheMap getMap(@NonNull final String fileName) {
        return fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(fileName) : null;
    }

    /**
     * Starts a loader with MERGE_AND_DELETE for a cache file other than the current one. It is
     * skipped when the name was marked not found in preferences, so a file already merged or known
     * missing is not requested again. The loader receiver handles replies that carry the same
     * flag.
     */
    public final void mergeAndDeleteCache(@NonNull final String fileName) {
        if (fileName.length() > 0 && !AudioCacheService.isMarkedNotFound(this, fileName) && !fileName.equals(this.currentCacheName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current map under its own name again before saving it, so getMap still returns
     * it if selectCache later comes back to this name.
     */
    private void saveAndSwitch() {
        AudioCacheService.registerMap(currentCacheName, currentCache);
        saveCache(currentCacheName);
    }

    /**
     * Without a registered map, a new one becomes current (holding the old current map's entries
     * if merge is set), is registered under the name, and a load is started. The LOADED broadcast
     * calls this method again and then finds the registered map. With a registered map, listeners
     * are attached and, if merge is set, the old current map's entries are merged in.
     */
    private void switchToCache(@NonNull final String fileName, final boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getMap(fileName);
        if (newMap == null) {
            AudioCacheMap createdMap = new AudioCacheMap(1024, mapDeleteListener);
            if (merge && currentCache != null)
                createdMap.merge(currentCache);
            currentCache = createdMap;
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerMap(fileName, currentCache);
            startLoader(fileName);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = cacheStatusListener;
            if (merge && currentCache != null && newMap != currentCache)
                newMap.merge(currentCache);
            currentCache = newMap;
        }
        // The name is set in both branches, after the map. The loader receiver accepts a plain
        // LOADED only when its name equals currentCacheName.
        currentCacheName = fileName;
    }

    /**
     * Has three outcomes. The same name does nothing. Leaving a named cache saves it first and
     * starts the new one without its entries. Leaving an unnamed cache carries its entries over.
     * For example, an unnamed map holding 3 items and selectCache("b") with no map registered for
     * "b" creates a map with those 3 items, registers it as "b" and starts loading "b".
     */
    public final void selectCache(@NonNull final String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentCacheName))
                    return;
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    saveAndSwitch();
                    switchToCache(fileName, false);
                } else switchToCache(fileName, true);
            } else
                switchToCache(fileName, false);
        }
    }

    /**
     * True when a change is newer than the last confirmed save. Both times start at 0, so a new
     * instance is unmodified until the first status change or load.
     */
    private boolean isModified() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * ArraySet holds each uri once, so adding the same uri twice still needs only one removal.
     */
    private void addPendingDownload(@NonNull final String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(@NonNull final String fromUri) {
        return pendingDownloads != null && fromUri != null ? pendingDownloads.contains(fromUri) : false;
    }

    /**
     * Shorthand for enqueueDownload without overwrite, autoplay or an autoplay intent.
     */
    public final boolean download(@NonNull final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Each progress update changes and rebuilds the same builder, so the
     * text and bar of one download stay until the next update overwrites them. setOnlyAlertOnce
     * keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the uri is already pending, already on disk or newly queued. Returns false
     * when the map is gone, the uri is empty, or storage is unavailable.
     */
    public final boolean enqueueDownload(@NonNull final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri))
            return true;
        // Foreground starts only once a download is actually queued. Requests that return early
        // below do not add to activeDownloads.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached uri whose file still exists is marked READY and
            // announced with ALREADY_IN_CACHE, and nothing is downloaded. If that file has been
            // removed, the request goes on and downloads it again.
            if (!overwrite) {
                if (currentCache.isCached(fromUri)) {
                    String path = currentCache.getFilePath(fromUri);
                    File f = new File(path);
                    if (f.exists()) {
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }
            // The foreground notification starts before the state is set to QUEUED. This matches
            // the single increment with the single pending entry added below.
            if (CacheSettings.isStorageAvailable()) {
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                // The target path is created and stored in the map before the downloader starts,
                // so TO_PATH and the map refer to the same file.
                String path = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TO_PATH", currentCache.getFilePath(fromUri));
                // Asks for audio content and lists text/html as an unacceptable type; both are
                // passed to the downloader.
                intent.putExtra("com.mivorio.dev704580.app868486.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache name active at this moment. If the name changes
                // before the download completes, the downloader receiver treats the result as
                // belonging to another cache file.
                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev704580.app868486.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Recorded as pending only after the downloader is started. Later result
                // broadcasts use this entry to decide whether to decrement activeDownloads.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items lead to a cancel request. This method changes neither the
     * state nor the counters; the FileDownloader CANCELLED handler does that.
     */
    public final void cancelDownload(@NonNull final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev704580.app868486.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the uri is cached and storage is available, even if the path is empty
     * or the deletion fails later. The outcome arrives later as a DELETED or ERROR broadcast from
     * the task callback.
     */
    public final boolean deleteCachedFile(@NonNull final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone is just marked not downloaded and READY, with no
                // broadcast.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors hand the call to the current map. Once onDestroy has cleared it, they return
     * an empty string, false or CacheItem.empty() instead.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @NonNull
    public final CacheItem getItem(@NonNull final String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(@NonNull final String fromUri) {
        return currentCache != null ? currentCache.hasItem(fromUri) : false;
    }

    public final boolean isCached(@NonNull final String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    /**
     * When the map is null, these setters do nothing, so no status change fires and lastChangeTime
     * stays as it is.
     */
    public final void setDownloadedFlag(@NonNull final String fromUri, final boolean isDownloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, isDownloaded);
    }

    public final void setProgress(@NonNull final String fromUri, final int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    public final void setItemStatus(@NonNull final String fromUri, @NonNull final CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setState(fromUri, state);
    }

    public final void setProgressAndStatus(@NonNull final String fromUri, final int progress, @NonNull final CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setProgressAndState(fromUri, progress, state);
    }

    public final String getFilePath(@NonNull final String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(@NonNull final String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    /**
     * The same capacity every map in this class is created with.
     */
    static int getMaxCacheEntries() {
        return 1024;
    }

    /**
     * Unregisters the receivers first, so helper results that arrive later are dropped. Clearing
     * savingFileName there also keeps an earlier save under the same name from blocking the final
     * save. saveIfModified must run before currentCache is nulled, because it passes that map to
     * startSaver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map is still registered in cacheMaps under its name, so it is still reachable after
        // this instance lets go of it.
        saveIfModified();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance, giving clients direct access
     * to the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every outbound broadcast adds CATEGORY_DEFAULT. Every category on an intent must appear in a
     * filter for the filter to match, so listeners must include that category.
     */
    final void broadcastDownloaded(@NonNull final String fromUri, @NonNull final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when a requested uri is already on disk, with the existing path
     * as TO_PATH.
     */
    private void broadcastAlreadyInCache(@NonNull final String fromUri, @NonNull final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load of the current cache and for a finished merge-and-delete. In both
     * cases FILENAME names the file that was read.
     */
    final void broadcastLoaded(@NonNull final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load; the FILENAME extra tells which file.
     */
    final void broadcastCancelled(@NonNull final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull final String fromUri, @NonNull final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the FILE extra to an empty string and has no ERROR_MESSAGE. This sets it apart from
     * broadcastErrorMessage, which fills both.
     */
    final void broadcastGenericError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName here is the item key passed in by the delete paths, not a cache file name.
     */
    final void broadcastErrorMessage(@NonNull final String fileName, @NonNull final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev704580.app868486.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the key "notfound_" plus the name as true in this service's private preferences. For
     * example, name old becomes notfound_old. apply writes in the background. The flag persists
     * after the process ends and blocks later mergeAndDeleteCache calls for that name.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false, so a name never marked, or an empty name, is always treated as available.
     */
    private static boolean isMarkedNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + String.valueOf(fileName), false);
            }
        }
        return false;
    }

    /**
     * Turns FileDownloader broadcasts into cache state changes. correctFile is false for downloads
     * started under another cache name. Such events still update the current map when it holds an
     * item for the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache file that is currently active
            final boolean correctFile = fileName != null && fileName.equals(currentCacheName);
            // DOWNLOADED, PROGRESS, CANCELLED and ERROR return after handling; DOWNLOADING falls
            // through the later checks without matching them.
            if ("com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctFile || currentCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.TO_PATH");
                    // Setting the state fires cacheStatusListener. That sends STATUS_CHANGE before
                    // the DOWNLOADING broadcast below.
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the uri here also makes later DOWNLOADED, CANCELLED or ERROR events
                    // for it count against activeDownloads. That counter is clamped at zero.
                    addPendingDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev704580.app868486.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev704580.app868486.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (correctFile || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.TO_PATH");
                        // Changing the state fires cacheStatusListener, which marks the cache
                        // modified. This lets the save at zero active downloads actually write the
                        // new entry.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // A CanceledException is ignored, so a cancelled PendingIntent only means
                        // that nothing plays.
                        if (intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Worked out before the removal below, because removing the uri would make
                        // isPendingDownload return false. For example, a pending uri from another
                        // cache name that the current map also holds still decrements the counter.
                        boolean updateForegroundCounter = correctFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updateForegroundCounter) {
                            activeDownloads--;
                            // Clamping at zero keeps extra completions, such as those for uris
                            // added only through DOWNLOADING, from pushing the counter negative.
                            // Reaching zero saves the cache if it changed, and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!correctFile) {
                        // the download belongs to another cache file, let AudioCacheUpdater record it there
                        final String toPath = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.TO_PATH");
                        // Name, uri and path must all be non-empty; otherwise the other cache file
                        // is not updated.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev704580.app868486.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The cache name, KEY and PATH are then set on top of
                            // them.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev704580.app868486.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev704580.app868486.extra.PATH", toPath);
                            // Started as a foreground service; its result comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Updates only the notification; the map's progress value is not changed here.
            if ("com.mivorio.dev704580.app868486.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctFile || currentCache.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev704580.app868486.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev704580.app868486.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.TO_PATH");
                    String shownName = "";
                    if (toPath != null) {
                        // Shows the text after the last '/', or after the last '\\' if there is no
                        // '/'. For example, /data/cache/song.mp3 shows song.mp3, and a path with
                        // no separator is shown whole.
                        int p = toPath.lastIndexOf('/');
                        if (p < 0)
                            p = toPath.lastIndexOf('\\');
                        if (p >= 0)
                            shownName = toPath.substring(p + 1);
                        else shownName = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shownName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctFile || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Removal from pendingDownloads and the decrement follow the same rule as in
                    // DOWNLOADED. Here the check is made inline, before the removal.
                    if (correctFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctFile || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is sent in the FILE extra of an ERROR broadcast;
                    // otherwise broadcastGenericError sends FILE as an empty string.
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev704580.app868486.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else broadcastGenericError();
                    // The cancel counter rules apply here too: decrement only for the current
                    // cache or a pending uri, and save and leave the foreground at zero.
                    if (correctFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the results of SET_DOWNLOADED requests made for other cache files. It never touches
     * currentCache, and it decrements activeDownloads only for keys that are still pending. For
     * example, SAVED for a pending key removes it, broadcasts DOWNLOADED and lowers the counter;
     * SAVED for a key that is not pending only broadcasts and runs any autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Stays false when the downloader receiver already removed the key. That
                    // happens when the current map also held the uri, so a key is never
                    // decremented twice.
                    boolean updateForegroundCounter = false;
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        updateForegroundCounter = true;
                    }
                    broadcastDownloaded(key, toPath);
                    if (updateForegroundCounter) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and failure only settle the pending set and the counter; no
                // broadcast is sent for them.
                final String key = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Ignores results whose name is not the save in flight, so a late reply for an older save
     * cannot clear a newer one. Each outcome clears savingFileName first and then starts any
     * pending load, so that load never overlaps this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set only on success. After a cancel or an error, isModified
                    // stays true and the next conditional save tries again. For example, a change
                    // at 5000 ms and a confirmed save at 6000 ms leave the cache unmodified until
                    // the next change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // savingFileName is already empty here, so a save requested while the load
                    // starts is not blocked by the one that just ended.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }


    /**
     * Two kinds of load share these actions, told apart by MERGE_AND_DELETE: merging another cache
     * file into the current map, or a normal load of a cache. Normal results are accepted only for
     * currentCacheName (LOADED) or loadingFileName (the other actions).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Both kinds of LOADED need a non-empty FILENAME.
            if ("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean doBroadcast = false;
                        // The entries of the old current map are merged into the loaded map, which
                        // then becomes current under the unchanged current name and is registered
                        // under it. The entry for the merged file's own name is then removed from
                        // cacheMaps.
                        if (fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            AudioCacheMap newMap = AudioCacheService.getMap(fileName);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteListener = mapDeleteListener;
                                    newMap.statusListener = cacheStatusListener;
                                    if (newMap != currentCache && currentCache != null)
                                        newMap.merge(currentCache);
                                    currentCache = newMap;
                                    AudioCacheService.registerMap(currentCacheName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean isSuccess) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Marked even while the delete may still be running, so
                                // mergeAndDeleteCache will not ask for this name again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);
                                doBroadcast = true;
                            }
                        }
                        // Updating lastChangeTime makes the merged map count as modified, so the
                        // next conditional save writes it.
                        if (doBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a LOADED for the current name is accepted. switchToCache then finds
                        // the registered map and merges the previous current map into it when the
                        // two are different objects.
                        if (fileName.equals(currentCacheName)) {
                            switchToCache(fileName, true);
                            if (fileName.equals(pendingLoadName))
                                pendingLoadName = "";
                            // Marks the loaded content as changed, then announces it and frees
                            // loadingFileName for the next load of this name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Only the load in flight is reported as cancelled; a stale reply for another name is
            // ignored.
            if ("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // For a merge request, a missing file is recorded so it is not requested again. For a
            // normal load, only the load in flight produces an error broadcast.
            if ("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Errors from merge requests are ignored and the name is not marked, so a later
            // mergeAndDeleteCache can try that file again.
            if ("com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev704580.app868486.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
