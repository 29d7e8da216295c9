package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the Playlist Manager, an IntentService that uses a Playlist.PlaylistLoader and a
 * Playlist.PlaylistExpander to load, expand and save playlist data in the background.
 *
 * It has static methods for setting/reading status and getting the current Playlist.
 *
 * Methods:
 * static void setCurrentPlaylist(Playlist playlist) -- set the current Playlist
 * static Playlist getCurrentPlaylist() -- get the current Playlist
 * static PlaylistStatus readStatus(ContextWrapper contextWrapper) -- current status of the manager
 * static boolean isExpanding(ContextWrapper contextWrapper) -- is manager expanding a Playlist?
 * static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) -- is manager loading or expanding?
 * static boolean isSavingOrExpanding(ContextWrapper contextWrapper) -- is manager saving or expanding?
 * static Intent createLoadIntent(Context context, String filename) -- create intent to do load
 *
 * Actions that can be sent to the Playlist Manager (see onHandleIntent):
 *
 * ACTION_LOAD
 * -- load a stored playlist and parse it into a new Playlist object
 * -- upon success sends BROADCAST_PLAYLIST_LOADED broadcast and sets current Playlist.
 * -- upon failure sends BROADCAST_PLAYLIST_NOT_LOADED or error broadcast.
 *
 * ACTION_EXPAND
 * -- expand the current playlist, optionally saves it to file
 * -- upon success sends BROADCAST_PLAYLIST_EXPANDED broadcast.
 * -- upon failure sends error broadcast.
 *
 * ACTION_SAVE
 * -- save the current playlist to file
 *
 * ACTION_CANCEL
 * -- cancel the current background operations (handled in onStartCommand)
 *
 * The manager saves its current STATUS in SharedPreferences:
 * STORE_NAME = "com.mivorio.dev704580.app868486.Audio461679.PlaylistManager" (private)
 * STATUS key maps to string name of enum PlaylistStatus
 * - Lets other components read the current state of load/expand/save operations.
 */
public class Audio461679_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * assigns these on the IntentService worker thread. A cancel reaches whichever loader or
     * expander the worker last created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance, which stops once its intent queue is empty.
     * Replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio461679_PlaylistManager() {
        super("Audio461679_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running loaders or expanders so that we don't do unnecessary work.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect even
        // while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service regardless of pending starts.
                // onDestroy then runs, and queued intents are not handled.
                stopSelf();
            }
        }
        // Must still reach super so IntentService queues the intent. A CANCEL intent then arrives
        // at onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These actions are used as messages to send to the Playlist Manager. Since
     * it is an IntentService, we just use Intent extras to communicate data as well.
     *
     * In general, we're passing the name of the file used to load or save a playlist.
     * Arrays are obtained from Resources so those don't need to be marshalled.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

    /**
     * These messages are broadcast by the Playlist Manager.
     *
     * An error broadcast will include a PlaylistStatus and optionally the current playlist
     * filename or ID.
     *
     * A saved broadcast will include the playlist filename.
     *
     * Load and expand broadcasts will include the playlist identifier.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String STORE_NAME = "com.mivorio.dev704580.app868486.Audio461679.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ name is built on this prefix, and receivers must match the full
     * string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio461679.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load needs the name of the file and a maximum age (one day by default).
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 h × 60 min × 60 s × 1000 ms. A value of 0 or less turns off the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked only after loadPlaylist returns. By then FRESH may already be stored
                    // and AudioService notified, and the status is overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand needs this playlist, plus all of the resource IDs with track metadata,
                // plus possibly a filename and flag to auto-save.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources;
                String[] files, titles, descriptions, trackTypes;

                // Read the static field once, so a concurrent setCurrentPlaylist cannot change the
                // playlist mid-expand.
                Playlist plist = currentPlaylist;
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String plid = plist.id;

                    // All four ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for the default id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    }
                    else if (plist != null && (resources = getResources()) != null) {
                        if ((expander = new Playlist.PlaylistExpander(plist.id, plist.title)) != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.files = plist.files;
                            expander.titles = plist.titles;
                            expander.descriptions = plist.descriptions;
                            expander.trackTypes = plist.trackTypes;
                            expander.author = plist.author;
                            expander.imageUrl = plist.imageUrl;
                            expander.description = plist.description;
                            expander.link = plist.link;
                            expander.fileName = plist.folder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know this playlist was expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save needs this playlist and the filename to save to.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist plist = currentPlaylist;

                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(plist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails or is stale, or the file is missing. Status
     * records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so load time is not counted in the age. For example, timestamp
                // one hour earlier gives age 3600000, fresh under the default 86400000.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp after now) counts as stale unless the age check is
                    // disabled.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notified here, before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so every path that misses a successful save reports ERROR_SAVING.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel targets this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError sends the in-memory status, so setStatus must come before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously on the worker thread, so
        // readStatus in other components sees the value once setStatus returns.
        SharedPreferences store = getSharedPreferences(STORE_NAME, 0);

        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences store = contextWrapper.getSharedPreferences(STORE_NAME, 0);
        if (store != null) {
            String stringStatus = null;
            if (store.contains(STATUS_KEY)) {
                stringStatus = store.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stringStatus);
            }
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last step written even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the age check, so any stored copy loads as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio461679_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcast that a playlist was saved to a file.
     *
     * @param filename the file the playlist was saved to
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that there was an error. We may not have a filename if that's unknown.
     *
     * @param filename the playlist file, or null
     * @param playlistId the playlist identifier, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries whatever status was last set when this is called.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
