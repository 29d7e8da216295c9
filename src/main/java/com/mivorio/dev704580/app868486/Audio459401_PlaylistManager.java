/*
 * Loads a playlist file, expands the current playlist from resource string arrays, and saves a
 * playlist, handling one queued intent at a time on the IntentService worker thread. Results pass
 * through the static currentPlaylist and are announced by local broadcasts that carry only the
 * filename, playlist id or status name. Each status change is kept in a volatile field and also
 * committed to shared preferences, so the static readStatus helpers can query it from other
 * components. A cancel request is acted on at once in onStartCommand on the main thread, through
 * the volatile cancelled flag and the loader and expander fields, which the worker checks after
 * loading or expanding. Expanding reads currentPlaylist, so a load or setCurrentPlaylist must come
 * first, or it reports ERROR_EXPANDING.
 */
package com.mivorio.dev704580.app868486;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio459401_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =  "com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than the action prefix, so callers must use these constants
     * rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

    // name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio459401.PlaylistManager";
    /**
     * Single key in PREFS_NAME under which the latest PlaylistStatus name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Every ACTION_ constant declared here starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum allowed age in milliseconds of the loaded file's timestamp; zero or negative turns
     * the age check off, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // status broadcasts
    public static final String BROADCAST_PREFIX =  "com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Carries the PlaylistStatus name in the not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Resource ids of four string arrays fed to the expander; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Only honoured when the expand intent also carries a non-empty EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist useThis) {
        currentPlaylist = useThis;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set from the main thread; nothing here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
     * worker is using; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Convenience method for creating an Intent to load a playlist file.
     */
    static Intent createLoadIntent(Context context, String filePath)
    {
        // Explicit intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio459401_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filePath);
        // 0 so the loaded playlist is never treated as stale
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio459401_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio459401_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast below goes through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled while status is SAVING, so a save in progress
        // can finish; an expander is cancelled whether running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running; super still queues it, and onHandleIntent then ignores
        // it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // Null and empty filenames both go to the error branch with ERROR_LOADING.
                final boolean haveFilename = (filename != null && !"".equals(filename));

                Playlist loaded = null;

                if (haveFilename) {

                    loaded = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel sources wins over the load result, giving
                    // CANCELLED_LOADING and an error broadcast with the filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;

                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result here means STALE, NOT_FOUND or ERROR_LOADING.
                if (loaded != null) {
                    // the playlist is stored in currentPlaylist so it can be
                    // fetched by the activity on receiving the broadcast below

                    if (loaded != null) {
                        // broadcast what had happened
                        // Intent will be received only by this application
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT); // important as Broadcast Receiver
                        // put the current playlist
                        this.currentPlaylist = loaded;

                        // Receivers get only the filename and id and fetch the playlist itself
                        // through getCurrentPlaylist.
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                        broadcaster.sendBroadcast(localIntent);


                    }

                }
                else {
                    // didn't even get as far as creating the playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT); // important as Broadcast Receiver

                    // The status sent is whatever loadPlaylist left, such as STALE or NOT_FOUND.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(localIntent);
                }

            } // Load
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later change to currentPlaylist does not
                // affect this expansion.
                final Playlist playlist = currentPlaylist;
                Playlist result = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must be given, as 0 is not a valid resource id and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);

                    // A null path passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    // Checked before any work, using the flag set by onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        result = null;
                        return;
                    }
                    else
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel can reach it
                            // mid-run.
                            expander
                                    = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);


                                // The constructor only takes the id and title, so the remaining
                                // metadata is copied from the source playlist.
                                expander.title = playlist.title;
                                // Besides id and title, all metadata is copied from the source;
                                // the source folder becomes the expander's fileName, and expand
                                // then receives the four arrays.
                                expander.flags = playlist.flags;
                                expander.kind = playlist.kind;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.fileName = playlist.folder;


                                // go create the playlist
                                result
                                        = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();



                            }
                        }

                    }

                    // A cancel during expand discards any result and reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                    if (result != null) {
                        // EXPANDED is set before AudioService is told and before the broadcast, so
                        // receivers reading the status see the final state.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, not the source playlist.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            // broadcast what had happened
                            // Intent will be received only by this application
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT); // important as Broadcast Receiver
                            // put the current playlist
                            this.currentPlaylist = result;

                            // currentPlaylist now holds the expanded result, which receivers fetch
                            // by this id.
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(localIntent);

                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            savePlaylist(result, filePath);
                        }
                    }
                    else {
                        // Expansion produced nothing, for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so neither filename nor id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } // Expand
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or missing path ends
                // in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // we already did this in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load is not cancelled, has no error and the file is fresh
     * enough; each other outcome leaves a status and returns null.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        // the loader is kept in a field so it can be cancelled
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;


        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request began.
                final long starting = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasError()) {
                        final long modified = loader.timestamp;
                        final long age = starting - modified;
                        // With maxAgeMillis 86400000 and a file modified two hours before start,
                        // age is 7200000 and the playlist is accepted; a future timestamp gives a
                        // negative age and STALE; maxAgeMillis 0 accepts any age.
                        if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {

                            result = loader.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            // Called on the worker thread.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is caught before IOException since it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return result;
    }

    /**
     * Reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the
     * playlist is null, the path is null or empty, or save throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
                    // True only when save returned without throwing.
                    if (saved) {
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);

                    }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves broadcastError and onDestroy in this instance; the preference copy
        // serves readStatus elsewhere.
        status = newStatus;
        // also write it to shared preferences so it can be read by readStatus
        storeStatus(STATUS_KEY, newStatus);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final String playlistsName = PREFS_NAME;
        final int mode = Context.MODE_PRIVATE;
        SharedPreferences settings = getSharedPreferences(playlistsName, mode);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored yet, else the PlaylistStatus whose name was last
     * committed by storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final String playlistsName = PREFS_NAME;
        final int mode = Context.MODE_PRIVATE;
        SharedPreferences settings = contextWrapper.getSharedPreferences(playlistsName, mode);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                readStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    /**
     * All three helpers read the stored status, so they reflect the last setStatus of any
     * instance, even one already destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells receivers that a save succeeded, carrying the path that was written.
     */
    private void broadcastSaved(String namePath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT); // important as Broadcast Receiver
        localIntent.putExtra(EXTRA_FILENAME, namePath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status name comes from the field, so setStatus must run before this; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT); // important as Broadcast Receiver
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
