/*
 * Runs playlist work queued as intents on a single worker thread: LOAD reads a saved playlist and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is reported through
 * local broadcasts, and each status change is stored in private SharedPreferences so the static
 * query methods can read it from other components. CANCEL is handled on the main thread in
 * onStartCommand, where it sets a flag and marks the active loader or expander. The worker checks
 * those marks after each step and reports CANCELLED_LOADING or CANCELLED_EXPANDING. The static
 * currentPlaylist is what EXPAND and SAVE act on, and LOAD and EXPAND replace it on success.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461575_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it, so receivers
     * must register with LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; it mirrors the value persisted under STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD, and every later EXPAND with a
     * current playlist, handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by a new loader on each load or save and kept in a field so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set for each EXPAND that gets past the cancel check, so cancel() from the main thread
     * reaches the build in progress.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    public Audio461575_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio461575_PlaylistManager");
    };

    /**
     * Lets other code replace the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING, so teardown does not mark a save in
        // progress as cancelled; a pending or running expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel handling and goes straight to the superclass.
        if ((intent != null))
        {
            String action = intent.getAction();
            // Handled here on the main thread because the queue runs one intent at a time, so a
            // queued CANCEL would run only after the current work had finished.
            if (CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();

                // The current operation should fall through and finish, but after
                // this we need to make sure we die.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD.equals(action))
            {
                // Persisted first so isBusy reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING, and loadPlaylist is
                // never called.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a cancel during the load wins even when a
                // playlist came back, and currentPlaylist is left unchanged.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // status still holds what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    // The status name lets receivers tell a stale file from a missing or
                    // unreadable one.
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                boolean save = false;

                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;

                if (oldPlaylist != null)
                {
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the extra and a filename other than ""; a null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save);

                    // A cancel that arrived before the build starts stops here, and no expander is
                    // created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if ((oldPlaylist != null) && (getResources() != null))
                    {
                        // The expander starts from the old playlist's id and title and copies its
                        // metadata; its fileName is taken from the old playlist's folder.
                        playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistBuilder == null)
                        {
                            newPlaylist = null;
                        }
                        else
                        {
                            playlistBuilder.title = oldPlaylist.title;
                            playlistBuilder.author = oldPlaylist.author;
                            playlistBuilder.description = oldPlaylist.description;
                            playlistBuilder.imageUrl = oldPlaylist.imageUrl;
                            playlistBuilder.link = oldPlaylist.link;
                            playlistBuilder.fileName = oldPlaylist.folder;

                            // The four arrays are read by the resource ids from the intent and
                            // passed to expand in this order.
                            String[] files = getResources().getStringArray(filesResID);
                            String[] titles = getResources().getStringArray(titlesResID);
                            String[] descriptions = getResources().getStringArray(descriptionsResID);
                            String[] trackTypes = getResources().getStringArray(trackTypesResID);

                            newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }

                    // Checked after getPlaylist(), because cancel() from the main thread may land
                    // mid-build.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);
                    }
                    else
                    {
                        // newPlaylist is also null when getResources() returned null and no build
                        // ran, so that case reports ERROR_EXPANDING too.
                        if (newPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, oldPlaylist.id);
                        }
                        else
                        {
                            // EXPANDED is set before the broadcast; a save that follows then moves
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Passes the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so receivers and the save below
                                // use the expanded playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (save) savePlaylist(newPlaylist, filename);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error and is fresh; otherwise it returns
     * null with status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING when the
     * loader was cancelled without an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before load() starts so a CANCEL on the main thread can mark this
        // loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // Sampled before load(), so the age is measured from when the load began.
                long timeNow = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasError())
                {
                    if (playlistStore.hasError())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // A maxAgeMillis of 0 or less skips the staleness test below, so a file of any
                    // age is accepted.
                    long age = (timeNow - playlistStore.timestamp);
                    // A timestamp in the future (age < 0) also counts as stale. Example: with maxAgeMillis
                    // = 86,400,000 and a file saved 25 hours ago, age = 90,000,000 > maxAgeMillis, giving
                    // STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file is turned into a playlist, marked FRESH and passed to
                        // AudioService.
                        playlist = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to the
     * ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist newPlaylist, String filename)
    {
        if ((newPlaylist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, and onDestroy does not cancel it while status is
            // SAVING.
            playlistStore = new Playlist.PlaylistLoader(newPlaylist);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        // Reached when the inputs were invalid or save() threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // ---------------
    // Accessing the status of the manager
    // ---------------

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated and the value persisted; commit() writes synchronously, so
        // getStatus called from elsewhere after this returns sees the new value.
        status = newStatus;

        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper service)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = service.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The status is stored by setStatus() above.
        if ((prefs != null) && (prefs.contains(STATUS)))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    static boolean isExpanding(ContextWrapper service)
    {
        PlaylistStatus status = getStatus(service);

        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isBusy(ContextWrapper service)
    {
        PlaylistStatus status = getStatus(service);

        // SAVING does not count as busy here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper service)
    {
        PlaylistStatus status = getStatus(service);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ----------------
    // Our action prefix and commands
    // ----------------
    // This turns into "com.mivorio.dev704580.app868486.Audio461575.PlaylistManager."
    public static String getActionPrefix()
    {
        return TAG + ".";
    }

    // Also the name of the preferences file holding the status
    private static final String TAG =
            "com.mivorio.dev704580.app868486.Audio461575.PlaylistManager";

    // Our intent actions
    private static final String LOAD =
            TAG + ".action.LOAD";
    private static final String SAVE =
            TAG + ".action.SAVE";
    private static final String EXPAND =
            TAG + ".action.EXPAND";
    private static final String CANCEL =
            TAG + ".action.CANCEL";

    // Our intent extras
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are built from the package name plus ".PlaylistManager", not from TAG, so they do
     * not start with getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Our broadcast details and status
    private static final String STATUS = "STATUS";
    /**
     * Key for the status name inside broadcasts, separate from the STATUS preferences key.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.PLAYLIST_ID";

    // Our intents
    private static final String PLAYLIST_LOADED =
            TAG + ".broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a LOAD finishes without a playlist and without cancellation; it carries
     * EXTRA_STATUS and EXTRA_FILENAME.
     */
    private static final String PLAYLIST_NOT_LOADED =
            TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            TAG + ".broadcast.ERROR";

    // ---------------
    // Broadcasters etc
    // ---------------

    private void broadcastSaved(String savedFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String savingFilename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (savingFilename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, savingFilename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The explicit component sends the intent to this service, and a max age of 0 turns off the
     * staleness check, so a saved file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio461575_PlaylistManager.LOAD, null, context, Audio461575_PlaylistManager.class);
        intent.putExtra(Audio461575_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio461575_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

}
