/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome as a local broadcast. Callers start it with an intent whose action is
 * one of the ACTION_ constants, and createLoadIntent builds a load request. A CANCEL intent is
 * handled at once in onStartCommand on the main thread: it sets a flag for the worker and cancels
 * its current loader or expander. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. Every setStatus call also writes the
 * status to private SharedPreferences under key STATUS, so other components can check progress
 * through the static getStatus helpers.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio461581_PlaylistManager extends IntentService {

    private static final String NAME = "Audio461581_PlaylistManager";

    /**
     * Action names are built from getPrefix(), so they share one namespace with the broadcast
     * names below.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";


    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are literal strings, not built from getPrefix(), so senders and receivers must
     * use these constants rather than rebuilding the names.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras for all Broadcasts
    private static final String EXTRA_STATUS =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

    /**
     * Static so that it outlives each service instance: IntentService stops itself once its queue
     * drains, yet a later EXPAND or SAVE request works on the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each holds the most recent loader or expander, so a CANCEL or onDestroy on the main thread
     * can reach the work in progress; cancelled is read by the load and expand branches.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio461581_PlaylistManager() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished work when the service is destroyed, but while the status is SAVING the
     * loader is not marked CANCELLED, so a save in progress is left alone.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()) ) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running instead of waiting behind it. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // This updates the loader's status field for loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent A standard Intent to guide the choice of action.
     *               Currently, this must be an Intent with the appropriate
     *               constants placed in its action and extras fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // A cancel is detected in three ways: the flag set by onStartCommand, or the
                    // loader or expander reporting itself cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist() sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loading returned null without a cancel; the status name
                        // (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // Each of the four string-array resource ids falls back to 0 when the intent
                    // lacks it.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A save is requested only if the filename is not empty; a null filename still
                    // passes this test and is then rejected by savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title, and the
                            // fields copied below carry its other metadata into the result, with
                            // folder becoming fileName.
                            builder = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.title);
                            if (builder != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.author = basePlaylist.author;
                                builder.genre = basePlaylist.genre;
                                builder.link = basePlaylist.link;
                                builder.fileName = basePlaylist.folder;
                                playlist = builder.expand(files, titles, descriptions,
                                                trackTypes).getPlaylist();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after EXPANDED has been broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING, with a second
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand; the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with no playlist or an empty filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * except after a cancel. Because now is read before load, time spent loading is not counted in
     * the age. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, ageMillis
     * is over the limit and the result is STALE. A timestamp in the future gives a negative age
     * and is also STALE, and maxAgeMillis 0 skips the check.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistPath);
                // A cancelled or failed load that does not throw returns null. A cancel leaves
                // the status at LOADING; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. The new loader replaces the
     * field, so a CANCEL that arrives during the write marks this loader. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it; commit() writes synchronously, so getStatus in
     * another component sees the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus (final String key,
            final PlaylistStatus value) {
        final SharedPreferences prefs = this
                .getSharedPreferences("com.mivorio.dev704580.app868486.Audio461581.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, or UNKNOWN when none has ever been stored; it needs only a
     * context, not a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev704580.app868486.Audio461581.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with max age 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent (Context context, String playlistPath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio461581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved (final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always includes the current status name, so receivers can tell a cancel from a failure; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError (final String filename,
            final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static so that the static final action and broadcast names can be built from it during class
     * initialisation.
     */
    public static String getPrefix() {
        return "com.mivorio.dev704580.app868486.Audio461581.PlaylistManager.";
    }
}
