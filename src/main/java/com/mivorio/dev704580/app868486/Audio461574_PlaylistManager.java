/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast that stays inside the app. The static currentPlaylist is
 * the state these requests share: a successful load or expand replaces it, expand reads its input
 * from it, and a plain save writes it out, so an expand needs a prior load or a setCurrentPlaylist
 * call. Every status change is also written to SharedPreferences, so the static getStatus helpers
 * can report progress without a service instance. A cancel request is handled on the main thread
 * in onStartCommand and reaches the running job through the volatile loader, expander and
 * cancelled fields.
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

public class Audio461574_PlaylistManager extends IntentService {

    /**
     * Only LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in
     * onStartCommand and matches no branch when it later reaches the queue.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461574.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the SharedPreferences file; its STATUS key holds the name of the latest
     * PlaylistStatus value.
     */
    private static final String SAVED_STATE_PREFIX = "com.mivorio.dev704580.app868486.Audio461574.PlaylistManager";
    private static final String SAVED_STATE_STATUS = "STATUS";

    /**
     * BROADCAST_PREFIX is built from this prefix, so every broadcast action this service sends
     * also starts with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms (24 hours); a value of 0 or less
     * turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four IDs name string arrays that are read as parallel lists of track files, titles,
     * descriptions and types; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honored only when EXTRA_FILENAME is not an empty string; a null filename still passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name(), so receivers can turn it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance and is shared by every request and by callers
     * of the accessors below.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one cancel every later request handled by this instance
     * stops early; a new instance starts false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audio461574_PlaylistManager() {
        super("Audio461574_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers the broadcasts only to receivers inside this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish; loading and expanding are cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel takes effect while a job is
        // still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, so onDestroy then runs its own cancellation of the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // The error broadcast omits the filename extra when it is null and sends the empty
            // string when it is empty.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading and overrides whatever status loadPlaylist
            // set, so a cancelled load is never broadcast as loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            else if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers can already read the
                // new playlist through getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied once, so the expansion works on one playlist even if another thread changes
            // the static field meanwhile.
            final Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String inputPlaylistID = inputPlaylist.id;
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel received earlier stops the expansion before any resource arrays are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistID);
                return;
            }
            else if (inputPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while
                    // expand runs.
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] types = resources.getStringArray(trackTypesResID);
                        expander.description = inputPlaylist.description;
                        expander.imageUrl = inputPlaylist.imageUrl;
                        expander.author = inputPlaylist.author;
                        expander.copyright = inputPlaylist.copyright;
                        expander.link = inputPlaylist.link;
                        // The expander's fileName is taken from the input playlist's folder.
                        expander.fileName = inputPlaylist.folder;
                        // The four arrays are passed as parallel lists; getPlaylist on the result
                        // gives the expanded playlist, or null when expansion produced none.
                        expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancel during expand wins even
            // when getPlaylist returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistID);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist switches to the
                // expanded one only afterwards.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // The ID is replaced so the broadcast carries the expanded playlist's ID
                    // rather than the input's.
                    inputPlaylistID = expandedPlaylist.id;
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistID);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                // Reached when expansion was not cancelled but produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputPlaylistID);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Returns the playlist only when the stored copy is fresh; otherwise it returns null. The
     * status then records NOT_FOUND, STALE or ERROR_LOADING, or stays LOADING when the loader
     * reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long maxAgeTimeSpan = maxAgeMillisecs;
                // The clock is read before the load, so the age is measured from when loading
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long timeSpan = currentTimeMillis - loader.timestamp;
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms in the
                    // past, timeSpan 90000000 exceeds the limit and the copy is STALE; a timestamp
                    // in the future gives a negative span and is also STALE; a limit of 0 accepts
                    // any age.
                    if (maxAgeTimeSpan > 0 && (timeSpan < 0 || timeSpan > maxAgeTimeSpan))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent's
                        // cancellation check, which may still discard it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Replaces the loader field with one built from the playlist, so a cancel during the save acts
     * on this loader; any failure, including a missing playlist or filename, ends in an
     * ERROR_SAVING broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                ok = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist ID extras
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is set first and then written to SharedPreferences, so in-process checks and the
     * static getStatus helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        final String key = SAVED_STATE_STATUS;
        status = newStatus;
        saveStatus(key, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        final ContextWrapper contextWrapper = this;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SAVED_STATE_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a getStatus call right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than a service field, so it works with no running service; it
     * returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final String key = SAVED_STATE_STATUS;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SAVED_STATE_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(key))
            result = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These checks see only the last stored status, which stays EXPANDING or SAVING if the process
     * ends before a later status is written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the age check, so any stored copy the loader reads without error is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
