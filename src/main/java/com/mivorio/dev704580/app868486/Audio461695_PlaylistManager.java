/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static status helpers can read progress from any
 * component. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and expand and save read it. A cancel is caught in onStartCommand on the main thread, where it
 * flags the loader and expander the worker is using.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio461695_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The loader and expander of the request now running are kept so a cancel from the main thread
     * can reach them; each new load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set in onCreate, before any intent is handled; LocalBroadcastManager delivers only to
     * receivers in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio461695_PlaylistManager() {
        super("Audio461695_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save under way is not marked cancelled; a busy load
        // is flagged CANCELLED instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents in order on its worker thread, so a queued cancel would
        // wait behind the work it should stop; it is acted on here on the main thread instead. The
        // flag stays set for the rest of this service instance, so any later load or expand in it
        // ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day (86,400,000 ms); createLoadIntent sends 0,
            // which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, so a cancel turns even a loaded
                // playlist into CANCELLED_LOADING. The expander test also catches an expander left
                // cancelled by an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // loadPlaylist returned null without a cancel; the status it left, such as
                    // STALE or NOT_FOUND, goes in EXTRA_STATUS so receivers can tell the cases
                    // apart.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last load, expand or setCurrentPlaylist left behind.
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String currentPlaylistId = unexpandedPlaylist.id;
            // Each id names a string array resource; getStringArray throws
            // Resources.NotFoundException for an id with no array, so callers must send all four
            // ids rather than rely on the default 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string turns saving off; a missing filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before it runs, so a cancel on the main thread can stop
                    // it mid-expansion.
                    expander = new Playlist.PlaylistExpander(
                            unexpandedPlaylist.id, unexpandedPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the unexpanded playlist, and its folder becomes
                        // the expander's fileName.
                        expander.author = unexpandedPlaylist.author;
                        expander.album = unexpandedPlaylist.album;
                        expander.genre = unexpandedPlaylist.genre;
                        expander.imageUrl = unexpandedPlaylist.imageUrl;
                        expander.description = unexpandedPlaylist.description;
                        expander.link = unexpandedPlaylist.link;
                        expander.fileName = unexpandedPlaylist.folder;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }

            // This is checked before the result, so a cancel that lands mid-expansion wins even if
            // getPlaylist() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                // Cancelled while expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Called with the expanded playlist, before currentPlaylist switches to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs on the same worker thread before the next queued intent and sends
                // its own saved or error broadcast after the expanded one.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Uses currentPlaylist as it stands when this intent is handled, so a save queued
            // after an expand writes the expanded playlist.
            final Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing here
            // For actual cancel action, see onStartCommand
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the data is fresh; otherwise it returns
     * null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. The new loader is stored in
     * the field first so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read leaves playlist null and status unchanged; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
                    // age is over the limit, so the status becomes STALE and no playlist is built.
                    // A timestamp later than now gives a negative age and is stale too; a
                    // maxAgeMillis of 0 or less skips both tests.
                    long ageMillis = (nowMillis - loader.timestamp);
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent makes it current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException extends IOException, so it is caught first to get its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and sends a saved broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path also calls this method; SAVING also tells
            // onDestroy to leave this loader alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences savedValues = getSharedPreferences(
                "com.mivorio.dev704580.app868486.Audio461695.PlaylistManager", MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so the value is stored before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the first setStatus. The stored value stays after the service stops,
     * so it reports the last step reached, not whether work is running now.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues =
                cw.getSharedPreferences("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager", MODE_PRIVATE);
        if (savedValues != null && savedValues.contains("STATUS")) {
            value = PlaylistStatus.valueOf(
                    savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus value = getStatus(cw);
        return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus value = getStatus(cw);
        return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461695_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when known, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
