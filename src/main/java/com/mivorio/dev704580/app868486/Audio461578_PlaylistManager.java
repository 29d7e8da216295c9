/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the last playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the last playlist. Every step goes through
 * setStatus, which keeps the status in a field and also persists it in private shared preferences,
 * so the static readStatus helpers can query it from any context. Results go out as local
 * broadcasts. The static lastPlaylist carries a playlist from one intent to the next, so EXPAND
 * and SAVE rely on an earlier LOAD or setLastPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, which sets flags that the worker checks.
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
public class Audio461578_PlaylistManager extends IntentService {

    private static String ACTION_PREFIX     = "com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.";

    /**
     * These extra keys are private, so only code in this class can set or read these extras.
     */
    private static final String KEY_FILENAME                        = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String KEY_MAX_AGE                         = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_PLAYLIST_ID                     = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";

    private static final String KEY_FILES_RES_ID                    = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID                   = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID             = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID              = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING            = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS                          = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager. LOADED carries file name and playlist id,
     * NOT_LOADED carries status and file name, EXPANDED carries the id, SAVED carries the file
     * name, and ERROR carries the status plus whichever of name and id are non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED          = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED             = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                      = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREFS_NAME              = "com.mivorio.dev704580.app868486.Audio461578.PlaylistManager";
    private static final String KEY_STATUS_PREF         = "STATUS";

    /**
     * Static, so it outlives one service instance and is shared with callers of getLastPlaylist;
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;               // Last loaded or expanded playlist.

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; broadcasts copy its name into KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared in this class, so every later intent
     * handled by the same instance sees it set.
     */
    private volatile boolean cancelled;

    /**
     * Each load, save and expansion replaces these, so onStartCommand and onDestroy on the main
     * thread can cancel the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Constructor (required) with the name used for the worker thread.
     */
    public Audio461578_PlaylistManager() {
        super("Audio461578_PlaylistManager");

    }

    /**
     * Lets other classes seed lastPlaylist, so EXPAND or SAVE can run without a LOAD first.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*  Cancel any in-progress loading or expansion, but let saving finish.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, so an expansion that would be followed by
        // a save stops before the save begins.
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*  Honor only a CANCEL intent here.
         */
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy, so it is the only way
            // a cancel reaches a running load or expansion; super still queues the intent, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which repeats its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Helper methods for accessing and querying persisted status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // With no stored status yet, the result is UNKNOWN.
        PlaylistStatus   playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS_PREF)) {
                String statusName = prefs.getString(KEY_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * Each helper reads the persisted status, so it reflects the last setStatus of any instance,
     * including one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for creating an Intent to load a named playlist
     * @param fileName the playlist file name
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // KEY_MAX_AGE gets the one-day default.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio461578_PlaylistManager.class);
        loadIntent.putExtra(KEY_FILENAME, fileName);
        loadIntent.putExtra(KEY_MAX_AGE, 0L);

        return loadIntent;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so a bad intent still goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(KEY_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(KEY_MAX_AGE, 24 * 60 * 60 * 1000);

                // A null or empty name skips loading; the error broadcast includes the name only
                // when it is non-null.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // A result is reported only if neither the service flag nor the loader or
                    // expander is cancelled; otherwise the status becomes CANCELLED_LOADING, even
                    // if loadPlaylist already handed a playlist to AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the loaded playlist.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // lastPlaylist is set before sending, so a receiver that calls
                                // getLastPlaylist gets this playlist.
                                lastPlaylist = playlist;

                                loadedIntent.putExtra(KEY_FILENAME, fileName);
                                loadedIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist carries the status loadPlaylist left, for example
                            // STALE for an old file or NOT_FOUND for a missing one.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(KEY_STATUS, status.name());
                            notLoadedIntent.putExtra(KEY_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            /*  Just expand the last loaded playlist. Create or replace the playlist, but only save it if requested.
             */
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist already in lastPlaylist; with none, it reports
                // ERROR_EXPANDING with neither name nor id.
                final Playlist oldPlaylist = lastPlaylist;

                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // All four array ids must be supplied; a missing extra reads as 0 and is
                    // passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);;
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);;
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);;
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);;

                    final String fileName = intent.getStringExtra(KEY_FILENAME);
                    // Saving needs the flag and a name that isn't empty. A null name passes this
                    // test, so with the flag set, savePlaylist rejects it and reports ERROR_SAVING
                    // after a successful expansion.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (!cancelled) {
                        if (oldPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander is stored in the field before expand runs, so a
                                // CANCEL arriving meanwhile can stop it.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String files[] = r.getStringArray(filesResId);
                                    String titles[] = r.getStringArray(titlesResId);
                                    String descriptions[] = r.getStringArray(descriptionsResId);
                                    String trackTypes[] = r.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the old id and name and copies
                                    // these fields from the old playlist.
                                    expander.title = oldPlaylist.title;
                                    expander.author = oldPlaylist.author;
                                    expander.description = oldPlaylist.description;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.link = oldPlaylist.link;
                                    // The expander's fileName comes from the old playlist's
                                    // folder, not from the KEY_FILENAME extra.
                                    expander.fileName = oldPlaylist.folder;

                                    // When expand leaves the expander cancelled, the check below
                                    // reports CANCELLED_EXPANDING before anything is broadcast or
                                    // saved.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                /*  If the playlist was expanded, broadcast it. Save it only if the KEY_SAVE_AFTER_EXPANDING flag was set to true.
                 */
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the expanded playlist, before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the expanded playlist.
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // lastPlaylist is replaced before the broadcast, so receivers see the
                            // expanded playlist through getLastPlaylist.
                            lastPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save starts only after EXPANDED has been broadcast; savePlaylist
                        // then sets its own SAVING, SAVED or ERROR_SAVING status and sends its own
                        // broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        // Broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when getResources returned null or expansion produced no
                        // playlist.
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds; a null playlist or an empty name ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(lastPlaylist, intent.getStringExtra(KEY_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // The new loader goes into the shared field so that a cancel from the main thread reaches
        // this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                final long currentTime = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled read returns null without changing the status; a failed read sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long fileAge = currentTime - loader.timestamp;
                    // With the one-day default, a file stamped 25 hours ago has fileAge 90,000,000
                    // ms, above 86,400,000, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE, and a maxAge
                    // of 0 skips the test.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // A missing file gets NOT_FOUND; this catch has to precede the IOException one,
                // since FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Only a non-null playlist with a non-empty name is written; every other path, including
        // an IOException from save, falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, and onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it for
        // KEY_STATUS.
        this.status = status;
        writeStatusPref(KEY_STATUS_PREF, status);
    }

    private void writeStatusPref(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());

                // commit writes synchronously, so the new status is stored before the worker moves
                // on, and readStatus elsewhere sees it.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(KEY_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers call setStatus before calling this.
        errorIntent.putExtra(KEY_STATUS, status.name());

        if (fileName != null)
            errorIntent.putExtra(KEY_FILENAME, fileName);
        if (playlistId != null)
            errorIntent.putExtra(KEY_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the prefix so other classes can build names that match these actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
