/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends LOAD
 * to loadPlaylist, EXPAND to a PlaylistExpander fed from string-array resources, and SAVE to
 * savePlaylist. The result of LOAD or EXPAND becomes the static currentPlaylist, which later
 * EXPAND and SAVE intents work on. Every status change is stored in SharedPreferences, so the
 * static getStatus helpers can read it from any context while the service is stopped. CANCEL is
 * caught in onStartCommand on the main thread, so it can stop the loader or expander in the middle
 * of a running intent.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio459787_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.";
    /**
     * Name of the SharedPreferences file that holds the persisted status; getStatus reads the same
     * file.
     */
    private static final String PREFS_PREFIX = "com.mivorio.dev704580.app868486.Audio459787.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    private static final String PARAM_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String PARAM_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander are kept in fields so onStartCommand and onDestroy can cancel
     * whichever one is running; each load, save or expand replaces them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Kept in step with the persisted value by setStatus; the error and not-loaded broadcasts send
     * its name as PARAM_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio459787_PlaylistManager() {
        super("Audio459787_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio459787_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set here before the first
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone: the loader is marked cancelled only when the status is not
        // SAVING and it is loading or saving.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, so the flags set
        // here are what the worker's later checks see.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by IntentService, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // The default keeps a loaded file for one day (86400000 ms); createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source overrides the load result, even when a playlist was
                // returned.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent bintent = new Intent();
                    bintent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(PARAM_STATUS, status.name());
                    bintent.putExtra(PARAM_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(bintent);
                } else {
                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_LOADED_ACTION);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that reads
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        bintent.putExtra(PARAM_FILENAME, filename);
                        bintent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(bintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // The four resource ids default to 0, so callers must supply all of them for
                // getStringArray to find the arrays.
                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion started ends here, before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a CANCEL on
                        // the main thread can stop it mid-way.
                        this.expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.description = playlist.description;
                            this.expander.link = playlist.link;
                            this.expander.fileName = playlist.folder;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even if it produced a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and currentPlaylist is
                        // replaced only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PLAYLIST_EXPANDED_ACTION);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bintent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(bintent);
                        }
                    // The save comes after the EXPANDED broadcast; savePlaylist then changes the
                    // status to SAVING and on to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds, is not cancelled and passes the age check;
     * every other outcome returns null with a status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the time the load itself takes does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this,filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasError()) {
                        long age = now - this.loader.timestamp;
                        // The check runs only when maxAgeMillis is positive. With the one-day
                        // limit, a timestamp 90000000 ms old gives an age above 86400000, so the
                        // status is STALE and null is returned; a timestamp in the future gives a
                        // negative age and is also STALE.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = this.loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told only about a fresh playlist, never about a
                            // stale or failed one.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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

    /**
     * A null playlist, or a null or empty filename, is rejected with an ERROR_SAVING broadcast
     * before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a cancel or onDestroy now acts on this save.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it, so getStatus in other components sees every
     * transition.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when nothing is stored; a stored name
     * must match a PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(str);
        }
        return ps;
    }

    /**
     * The three helpers that follow test the persisted status, so they work even when the service
     * is not running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = Audio459787_PlaylistManager.getStatus(ctx);
        return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = Audio459787_PlaylistManager.getStatus(ctx);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = Audio459787_PlaylistManager.getStatus(ctx);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent with a max age of 0, so loadPlaylist skips the staleness check and
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio459787_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name and adds the filename and playlist id only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFS_PREFIX + ".";
    }
}
