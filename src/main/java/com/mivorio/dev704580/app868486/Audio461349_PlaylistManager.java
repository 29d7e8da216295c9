/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * instance field and in SharedPreferences, so other components can read progress through the
 * static getStatus helpers without a service instance. The static currentPlaylist is the shared
 * hand-off: successful load and expand broadcasts replace it, and EXPAND and SAVE work on it.
 * Cancellation arrives through onStartCommand on the main thread, which sets flags and cancels the
 * loader or expander that the worker thread may be using at that moment.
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

public class Audio461349_PlaylistManager extends IntentService
{
    /**
     * The status is persisted under this file name so the static getStatus helpers can read it
     * from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461349.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * A method call works here even though getActionPrefix is declared further down;
     * BROADCAST_PREFIX gets the same value, so actions and broadcasts differ only by their
     * "action." and "broadcast." segments.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    // Action to load a playlist file
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Action to cancel the running operation
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Action to expand the current playlist from resource arrays
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Action to save the current playlist to a file
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys use this prefix, not the one that getActionPrefix returns.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * loadPlaylist treats this value as milliseconds; a value of 0 or less turns the staleness
     * check off.
     */
    private static final String EXTRA_MAX_AGE_SECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Each resource-array id defaults to 0 when the extra is absent, and EXPAND passes each one to
     * getStringArray, so callers must supply all four.
     */
    private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in not-loaded and error broadcasts, so the status must be set before
     * those are sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PREFIX = getActionPrefix();

    // sent when a playlist has been loaded
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled. EXTRA_STATUS then holds
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the expanded playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the filename that was written.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    // sent when an operation fails or is cancelled
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Shared by all instances and by callers of setCurrentPlaylist/getCurrentPlaylist;
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it before they notify
     * receivers.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; each load and each save installs a new loader here, which
     * makes it the cancel target.
     */
    private volatile Playlist.PlaylistLoader playlistCache = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set on the main thread by a cancel intent and read by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status so broadcasts can include it without reading the preferences
     * again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio461349_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio461349_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load or save under any other status is
        // cancelled, by setting the loader's state.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistCache != null) && (playlistCache.isLoading() || playlistCache.isSaving()))
                playlistCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would only see the cancel after the current
            // intent had finished; super still queues it, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (playlistCache != null)
                    playlistCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 3600000 * 24 = 86,400,000 ms, which is 24 hours and fits in an
                // int before widening to long.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_SECONDS, 3600000 * 24);
                // A null or empty filename skips the load and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested first, so a cancelled load that returned null is
                    // reported as CANCELLED_LOADING and not as not-loaded.
                    if (cancelRequested || ((playlistCache != null) && playlistCache.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(playlist, filename);
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
           else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist while
                // the expansion runs; it shadows the static field.
                Playlist currentPlaylist = Audio461349_PlaylistManager.currentPlaylist;
                String currentPlaylistName = null;
                if (currentPlaylist != null)
                {
                    currentPlaylistName = currentPlaylist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename, !"".equals(null) is true, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id and title, and
                            // then gets its metadata copied over; the playlist's folder becomes
                            // the expander's fileName.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesId);
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.genre = currentPlaylist.genre;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.fileName = currentPlaylist.folder;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).getPlaylist();
                            }
                        }
                    }
                    // Checked after building because onStartCommand or onDestroy can cancel the
                    // expander from the main thread while expand runs.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistName);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        // Saving uses the newly expanded playlist; savePlaylist sends its own
                        // SAVED or error broadcast, so an expand with save produces two
                        // broadcasts.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistName);
                    }
                }
                else
                {
                    // No current playlist, so the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Setting SAVING here also keeps onDestroy from cancelling the loader that
                // savePlaylist installs.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Returns the playlist only when the file was read and is fresh enough; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Installing a new loader before reading lets a cancel from the main thread reach this
        // load.
        playlistCache = new Playlist.PlaylistLoader();
        if (playlistCache != null)
        {
            try
            {
                // The time is taken before reading, so the read's own duration does not count
                // toward the file's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistCache.load(this, filename);
                // A cancelled read leaves the status at LOADING, a failed one sets ERROR_LOADING,
                // and both return null.
                if (!playlistCache.isCancelled() && !playlistCache.hasError())
                {
                    long timestamp = playlistCache.timestamp;
                    long lapsedTimeMilliSecs = currentTimeMilliSecs - timestamp;
                    // Example: with a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // old, the lapsed time exceeds the maximum, giving STALE and no playlist; a
                    // timestamp in the future gives a negative lapse, which is stale as well.
                    if (maxAgeMilliSecs > 0 && (lapsedTimeMilliSecs < 0 || lapsedTimeMilliSecs > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = playlistCache.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistCache.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Writes the playlist through a new loader wrapping it; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistCache = new Playlist.PlaylistLoader(playlist);
            if (playlistCache == null)
                return;
            else
            {
                try
                {
                    playlistCache.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field and the stored value together, so broadcasts and getStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus elsewhere sees the new value as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing has been stored; a stored name must match a PlaylistStatus
     * constant, or else valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return (status);
    }


    /**
     * Reads the persisted status, so it reflects the most recent setStatus call from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * True while a load or an expansion is in progress according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * True while a save or an expansion is in progress according to the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461349_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a load started with this intent is
        // never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_SECONDS, (long)0);
        return (intent);
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Includes the current status field, which callers set before calling this method; a null
     * filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Shared prefix for action names and broadcast names alike.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev704580.app868486.Audio461349.PlaylistManager.";
    }
}
