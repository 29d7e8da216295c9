/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and writes every PlaylistStatus change to private SharedPreferences so other
 * components can poll it through getStatus. onHandleIntent picks the operation by action. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND feeds four resource string
 * arrays, along with the current playlist, through a PlaylistExpander and can save the result
 * afterwards. SAVE writes the current playlist. The static currentPlaylist is the shared hand-off:
 * a successful load or expand replaces it, and expand and save read it. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
 */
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

public class Audio459281_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; getActionPrefix is a static method,
     * so it can be called here even though it is declared below.
     */
    private static final String ACTION_BASE = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * These keys are used both for extras read from incoming intents and for extras put on
     * outgoing broadcasts (filename, status and playlist id).
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers must register with LocalBroadcastManager for these names; every broadcast sent
     * here also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker; they hold the loader and expander of the latest operation
     * so cancellation can reach them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the last setStatus value; its name becomes EXTRA_STATUS in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL; LOAD and EXPAND test it before reporting success.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors below.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio459281_PlaylistManager() {
        super("Audio459281_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so an in-progress save is not flagged cancelled; in
     * any other state a loading or saving loader is flagged, and a running or pending expander is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (null != storage) {
                if (storage.isLoading() || storage.isSaving()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != builder) {
            if (builder.isRunning() || builder.isPending()) builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while an
     * earlier intent is still being handled; super still queues it, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != storage) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != builder) builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns
                // the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((null != filename && !"".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A result is reported only if neither the flag, the loader nor the expander
                    // shows a cancellation; any of them sends control on to CANCELLED_LOADING.
                    if (!cancelled) {
                        if (null == storage || !storage.isCancelled()) {
                            if (null == builder || !builder.isCancelled()) {
                                if (p != null) {
                                    if (null != p) {
                                        final Intent loadedIntent = new Intent();
                                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // currentPlaylist is replaced only on a successful load,
                                        // just before the loaded broadcast.
                                        currentPlaylist = p;
                                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                        broadcastManager.sendBroadcast(loadedIntent);
                                    }
                                } else {
                                    // With no cancellation, EXTRA_STATUS carries the reason
                                    // loadPlaylist recorded, such as NOT_FOUND, STALE or
                                    // ERROR_LOADING.
                                    final Intent notLoadedIntent = new Intent();
                                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(notLoadedIntent);
                                }
                                return;
                            }
                        }
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                if (null != p) {
                    final String playlistId = p.id;
                    // Callers must supply all four resource ids; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion started reports CANCELLED_EXPANDING
                    // with the playlist id.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (null != p) {
                        Resources resources = this.getResources();
                        if (null != resources) {
                            builder = new Playlist.PlaylistExpander(p.id, p.title);
                            if (null != builder) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's track arrays
                                // and metadata, handed over by reference, before expand receives
                                // the four resource arrays.
                                builder.trackFiles = p.trackFiles;
                                builder.trackTitles = p.trackTitles;
                                builder.trackDescriptions = p.trackDescriptions;
                                builder.trackTypes = p.trackTypes;
                                builder.author = p.author;
                                builder.imageUrl = p.imageUrl;
                                builder.description = p.description;
                                builder.link = p.link;
                                builder.fileName = p.folder;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (null != builder && builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (null != playlist) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs within the same queued intent, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return; // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is missing, stale, unreadable, in error or cancelled. Status
     * records which, except for a cancellation, where it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (null != storage) {
            try {
                // The time is read before the load, so age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasError()) {
                    final long whenFileWasMade = storage.timestamp;
                    final long age = now - whenFileWasMade;
                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
                    // age exceeds maxAge, so the result is STALE and null is returned; a timestamp
                    // in the future gives a negative age, which is also stale; maxAge 0 or less
                    // skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // saveError starts true, so a null playlist, a null or empty filename, or an IOException
        // all end in ERROR_SAVING and an error broadcast.
        boolean saveError = true;
        if ((null != p && null != filename && !"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);

            // storage is replaced so that CANCEL reaches the saving loader; onDestroy leaves it
            // alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(p);
            if (null == storage) return;
            try {
                storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saveError = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saveError) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together, so the broadcasts and getStatus report
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(final String key, final PlaylistStatus value) {
        final SharedPreferences pm = getSharedPreferences("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager", Context.MODE_PRIVATE);
        if (null != pm) {
            final SharedPreferences.Editor editor = pm.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so another component calling
                // getStatus sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pm = context.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager", Context.MODE_PRIVATE);
        if (null != pm) {
            if (pm.contains("STATUS")) {
                result = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the staleness check, so any readable file is accepted regardless of
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio459281_PlaylistManager.ACTION_LOAD, null, context, Audio459281_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * EXTRA_STATUS holds the status at the moment of the call, so callers set it first; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.";
    }
}
