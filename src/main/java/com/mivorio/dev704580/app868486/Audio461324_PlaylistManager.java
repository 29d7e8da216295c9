/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action and reporting each outcome as a local broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * readStatus helpers can report progress to any component that has a context. A cancel request
 * arrives through onStartCommand on the main thread, which sets the volatile cancelled flag and
 * cancels the current loader or expander while onHandleIntent is still busy. A playlist that loads
 * or expands successfully becomes the static current playlist, which the expand and save jobs then
 * use as their source.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461324_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the latest job are kept here so onStartCommand and onDestroy,
     * which run on the main thread, can cancel work still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load path checks it after loading and the expand path
     * checks it before expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and by other classes through the static accessors; it is set by
     * setCurrentPlaylist and whenever a loaded or expanded broadcast is sent, and expand and save
     * read it as their source.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist aCurrentPlaylist)
    {
        currentPlaylist = aCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio461324_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio461324_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because the broadcast methods run later on the worker thread and need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a save in progress; otherwise an active load or save is marked cancelled through
        // the loader state.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            // Cancel has to be handled here and not in onHandleIntent, because IntentService
            // queues intents behind the running job; onStartCommand runs at once on the main
            // thread and reaches the job through the volatile fields.
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed to IntentService so that it is queued for
        // onHandleIntent.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        String action, filename;
        long maxAgeMillisecs;

        if(intent != null)
        {
            action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                playlist = null;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day counts as stale; a value
                // of 0 or less turns the age check off, which createLoadIntent relies on.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading but before the result is reported, so a
                // cancel that arrives mid-load yields CANCELLED_LOADING even if a playlist was
                // read.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING, and broadcastNotLoaded carries that status name.
                if(playlist != null)
                {
                    broadcastLoaded(playlist, filename);
                }
                else
                {
                    broadcastNotLoaded(filename);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static current playlist is copied to a local so that a later change to the
                // field does not swap the source partway through the job.
                Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;
                // Each of the four resource ids defaults to 0 and is passed straight to
                // getStringArray, so callers must supply all four.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, so a save request
                // with no filename reaches savePlaylist and ends in ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                String[] files, titles, descriptions, trackTypes;

                // The cancel flag is checked only before expansion starts; a cancel during
                // expansion shows up through expander.isCancelled below.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    resources = getResources();
                    if(resources != null)
                    {
                        // The expander is stored in the field before expanding so that a cancel
                        // request on the main thread can reach it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if(expander != null)
                        {
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The expander takes over the source playlist's metadata; the source's
                            // folder is passed in as the expander's fileName.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.genre = sourcePlaylist.genre;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.link = sourcePlaylist.link;
                            expander.fileName = sourcePlaylist.folder;
                            // expand takes the four string arrays, and getPlaylist returns the
                            // built playlist, which is checked for null below.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    // EXPANDED is set and the broadcast is sent before any save, so listeners
                    // learn of the expansion before the status moves on to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, as the broadcast does.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if(saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // The static current playlist is saved; savePlaylist reports ERROR_SAVING if the
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file into a new loader and builds a playlist only if the load was neither
     * cancelled nor failed and its saved timestamp passes the age check; otherwise it returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long timeNow;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the moment the
                // load began.
                timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if(loader.isCancelled() || loader.hasError())
                {
                    // A cancelled load returns null without changing the status; onHandleIntent
                    // then reports CANCELLED_LOADING.
                    if(!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(null);
                }

                // Example: with a max age of 86,400,000 ms, a timestamp of 1,000 and a start time
                // of 90,000,000, the age is 89,999,000, over the limit, so the playlist is STALE;
                // a timestamp later than the start time gives a negative age and is stale as well.
                if(maxAgeMillisecs > 0 && (timeNow - loader.timestamp < 0 ||
                                           timeNow - loader.timestamp > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before onHandleIntent
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return(playlist);
            }
            catch(FileNotFoundException e)
            {
                // A missing file gets its own status, NOT_FOUND, instead of a loading error; this
                // catch has to come first because FileNotFoundException is a subclass of
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
                return(null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return(null);
            }
        }
        return(null);
    }

    /**
     * Writes the playlist through a new loader built from it, and reports SAVED or ERROR_SAVING
     * both in the status and as a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onDestroy see this save; because the status is SAVING,
        // onDestroy lets it keep running.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy hold the same value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        storeStatus(STATUS_KEY, aStatus);
    }

    private void storeStatus(String key, PlaylistStatus aStatus)
    {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
        SharedPreferences.Editor editor;

        if(settings == null)
        {
            return;
        }

        editor = settings.edit();

        if(editor == null)
        {
            return;
        }

        editor.putString(key, aStatus.name());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as setStatus returns; all callers run on the worker thread.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when there are no preferences or no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                SHARED_PREFS_NAME, 0);

        if(settings == null)
        {
            return(aStatus);
        }

        if(settings.contains(STATUS_KEY))
        {
            aStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                                                                PlaylistStatus.UNKNOWN.name()));
        }
        return(aStatus);
    }

    /**
     * These checks read the stored status rather than the service field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus aStatus;

        aStatus = readStatus(context);
        return(aStatus == PlaylistStatus.LOADING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus aStatus;

        aStatus = readStatus(context);
        return(aStatus == PlaylistStatus.SAVING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is set to 0, which turns off the staleness check, so any saved playlist is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(Audio461324_PlaylistManager.ACTION_LOAD, null,
                       context, Audio461324_PlaylistManager.class);
        intent.putExtra(Audio461324_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio461324_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist gets
     * the playlist just loaded; a null playlist sends nothing.
     */
    private void broadcastLoaded(Playlist aPlaylist, String filename)
    {
        if(aPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = aPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell stale, not found and error results apart.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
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
     * As with loading, the expanded playlist becomes the current one before the broadcast, and a
     * null playlist sends nothing.
     */
    private void broadcastExpanded(Playlist aPlaylist)
    {
        if(aPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = aPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included, but the filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String aPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(aPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions and broadcasts share this prefix, while the extras use the separate PREFIX below.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }

    private static final String SHARED_PREFS_NAME =
        "com.mivorio.dev704580.app868486.Audio461324.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
    public static final String EXTRA_FILENAME =
        PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        PREFIX + "extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
}
