/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. An expand builds a full playlist from the
 * current one plus four string-array resources through Playlist.PlaylistExpander, and can
 * optionally save the result. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and expand and save read it, so an expand needs a prior load or a
 * setCurrentPlaylist call. Every status change is also written to shared preferences, so the
 * static readStatus helpers can report progress without a reference to the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio459793_PlaylistManager extends IntentService {

    /**
     * Holds the loader made by the latest load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand request, and cancelled from the main thread in the same way as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance and is shared with any caller of the accessors
     * below. onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the value last persisted by setStatus. onDestroy reads it to spare a save in
     * progress from cancellation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, and not reset anywhere in this class.
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audio459793_PlaylistManager() {
        super("Audio459793_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is something other than SAVING, so a save
        // is left to finish, whereas a running or pending expander is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still inside onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio459793_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Cancel intents are still passed on and queued, and they reach an onHandleIntent branch
        // that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (Audio459793_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 × 3600 × 1000) when the extra is absent.
                // createLoadIntent sets 0, which turns the age check in loadPlaylist off.
                final long MAX_AGE = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                // broadcastError leaves out the file name extra only when the name is null.
                if ((FILENAME != null) && !"".equals(FILENAME)) {


                    Playlist pl = loadPlaylist(FILENAME, MAX_AGE);
                    // The result is discarded if the flag or either worker reports a cancel, even
                    // when a playlist was read and already handed to AudioService by loadPlaylist.
                    if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null)
                            && expander.isCancelled()))) {
                        if (pl != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
                            playlistLoadedIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent
                                    .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why nothing loaded.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                }
            } else if (Audio459793_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever currentPlaylist holds. With none set, the request
                // ends as ERROR_EXPANDING with neither a name nor an id.
                Playlist titlesPl = currentPlaylist;
                Playlist expandedPl = null;
                if (titlesPl != null) {
                    String titlesPlaylistId = titlesPl.id;
                    final int FILES_RES_ID = intent
                            .getIntExtra(Audio459793_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent
                            .getIntExtra(Audio459793_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent
                            .getIntExtra(Audio459793_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACKTYPES_RES_ID = intent
                            .getIntExtra(Audio459793_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FILENAME = intent
                            .getStringExtra(Audio459793_PlaylistManager.EXTRA_FILENAME);
                    // An empty name disables saving, but a null name passes this test.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean save = (!"".equals(FILENAME)) && intent.getBooleanExtra(
                            Audio459793_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (titlesPl != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(titlesPl.id,
                                        titlesPl.title);
                                if (expander != null) {
                                    String[] files = r.getStringArray(FILES_RES_ID);
                                    String[] titles = r.getStringArray(TITLES_RES_ID);
                                    String[] descriptions = r.getStringArray(DESCRIPTIONS_RES_ID);
                                    String[] trackTypes = r.getStringArray(TRACKTYPES_RES_ID);
                                    // Copies the source playlist's metadata into the expander so
                                    // the expanded playlist carries it. Its fileName comes from
                                    // the source's folder.
                                    expander.fixedPlaylistTitles = titlesPl.fixedPlaylistTitles;
                                    expander.fixedDescriptions = titlesPl.fixedDescriptions;
                                    expander.expandedTimestamp = titlesPl.expandedTimestamp;
                                    expander.title = titlesPl.title;
                                    expander.author = titlesPl.author;
                                    expander.imageUrl = titlesPl.imageUrl;
                                    expander.description = titlesPl.description;
                                    expander.link = titlesPl.link;
                                    expander.fileName = titlesPl.folder;
                                    expandedPl = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .getPlaylist();
                                }
                            }
                        }
                    } else {
                        // Returns early, so a cancel seen here skips the expander check below and
                        // sends only this one error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, titlesPl.id);
                        return;
                    }

                    // A cancel arriving during expand is caught here through the expander, even if
                    // expandedPl was already built.
                    if (!((expander != null) && expander.isCancelled())) {
                        if (expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded playlist, and this happens
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPl);
                            if (expandedPl != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent
                                        .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers that call
                                // getCurrentPlaylist see the expanded playlist.
                                currentPlaylist = expandedPl;

                                playlistExpandedIntent
                                        .putExtra(EXTRA_PLAYLIST_ID,
                                                expandedPl.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an ERROR
                            // carrying ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPl, FILENAME);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, titlesPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, titlesPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio459793_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or a missing name ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audio459793_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. Only a cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String FILENAME, long MAX_AGE) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the data's age is measured from the moment the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, FILENAME);
                if (!(loader.isCancelled() || loader.hasError())) {
                    long dataAge = currentTime - loader.timestamp;
                    // The data is fresh when MAX_AGE is 0 or below, or when 0 ≤ age ≤ MAX_AGE.
                    // Example: with MAX_AGE 86400000 and a timestamp 90000000 ms old, the result
                    // is STALE. A timestamp later than currentTime gives a negative age and is
                    // also STALE.
                    if (!((MAX_AGE > 0) && ((dataAge < 0) || (dataAge > MAX_AGE)))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String FILENAME) {
        if ((playlist != null) && (FILENAME != null) && !"".equals(FILENAME)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with one wrapping the playlist, so a cancel intent during a save
            // targets this loader. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, FILENAME);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(FILENAME);
                    // Success returns here. Invalid input and an IOException both fall through to
                    // the error report below.
                    return;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(FILENAME, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted as well as kept in the field, so readStatus in other components sees the same
        // value.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev704580.app868486.Audio459793.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the worker
                // moves on.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN when no status has ever been stored. storeStatus writes enum names,
        // which valueOf maps back. The stored value outlives the service, so this reports the last
        // status written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.mivorio.dev704580.app868486.Audio459793.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }

        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast actions are this prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. getActionPrefix exposes the prefix so receivers
     * can build these names.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a separate prefix without the Audio459793 segment, so extra keys do not share the
     * action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 means a load started through it
     * never ends as STALE.
     */
    static Intent createLoadIntent(Context applicationContext, String FILENAME) {
        final Intent loadIntent = new Intent(Audio459793_PlaylistManager.ACTION_LOAD, null,
                applicationContext, Audio459793_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name as the reason, plus whichever of the file name and playlist
     * id are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

}
