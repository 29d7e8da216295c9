/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. A load reads a playlist file and rejects it when it is older than a
 * maximum age. An expand builds a fuller playlist from the static lastPlaylist plus four
 * string-array resources, and a save writes lastPlaylist (or a just-expanded playlist) to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, where other
 * components poll it through readStatus, and each result goes out as a local broadcast. A cancel
 * action arrives through onStartCommand on the main thread and sets flags that the worker checks
 * after its long calls.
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
public class Audio461335_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance: a successful load or expand sets it, and
     * expand and save read it as their source.
     */
    static private Playlist lastPlaylist;


    /**
     * Lets other classes choose the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist lastPlaylist)
    {
        Audio461335_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getLastPlaylist()
    {
        return Audio461335_PlaylistManager.lastPlaylist;
    }


    /**
     * These four are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by a cancel action and never reset, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    public Audio461335_PlaylistManager()
    {
        super("Audio461335_PlaylistManager");
        // Starts as UNKNOWN only in memory; the preferences keep whatever value was last written
        // until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not marked cancelled here, so a save under way
        // is not stopped by this path; the expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistBuilder != null) {
            if (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()) {
                this.playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is
                // absent; a value of 0 or less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename fails before any loader is made; broadcastError then
                // omits the filename extra because it only adds non-null values.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Any of three signals (the service flag, the loader's state or the expander's
                // state) turns the result into CANCELLED_LOADING, even when a playlist came back.
                // loadPlaylist may already have passed that playlist to AudioService.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent iBroadcast = new Intent();
                            iBroadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist changes only on a load that was not cancelled, so a
                            // later expand or save uses this result.
                            lastPlaylist = playlist;
                            iBroadcast.putExtra(EXTRA_FILENAME, filename);
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(iBroadcast);
                        }
                    } else {
                        // The status carried here is the one loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent iBroadcast = new Intent();
                        iBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        iBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        iBroadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(iBroadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistExpanded = null;
                // The source is read once into a local, so the rest of this expand keeps using it
                // even if lastPlaylist changes meanwhile.
                final Playlist playlistSource = lastPlaylist;
                if (playlistSource != null) {
                    final String sourcePlaylistId = playlistSource.id;
                    // A missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four resource ids must be supplied.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!this.cancelled) {
                        if (playlistSource != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander takes id and title in its constructor and the other
                                // metadata through its fields; its fileName comes from the
                                // source's folder.
                                this.playlistBuilder = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
                                if (this.playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] typeKeys = resources.getStringArray(trackTypesResourceId);
                                    this.playlistBuilder.description = playlistSource.description;
                                    this.playlistBuilder.author = playlistSource.author;
                                    this.playlistBuilder.category = playlistSource.category;
                                    this.playlistBuilder.imageUrl = playlistSource.imageUrl;
                                    this.playlistBuilder.link = playlistSource.link;
                                    this.playlistBuilder.fileName = playlistSource.folder;
                                    // The four arrays are handed to expand together, one entry per
                                    // track.
                                    playlistExpanded = this.playlistBuilder.expand(files, titles, descriptions, typeKeys).getPlaylist();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    // Cancellation during expand is only seen after expand returns; the built
                    // playlist is then dropped and lastPlaylist is left alone.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (playlistExpanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out and before
                        // lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            final Intent iBroadcast = new Intent();
                            iBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlistExpanded;
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            this.broadcastManager.sendBroadcast(iBroadcast);
                        }
                        // The save runs in this same request, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no source playlist the error broadcast carries neither a filename nor a
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If lastPlaylist is null, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(lastPlaylist, filename);
                return;
            } else if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or error and is within the
     * age limit. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status as LOADING when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so time spent reading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasError()) {
                        long age = now - playlistFile.timestamp;
                        // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms
                        // before now, the age is 90,000,000, which is over the limit, so the
                        // result is STALE. A timestamp later than now gives a negative age and is
                        // also STALE.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        } else {
                            Playlist pl = playlistFile.createPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before the caller checks
                            // for cancellation.
                            AudioService.onPlaylistLoaded(pl);
                            return pl;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Every path that does not end in a completed save falls through to ERROR_SAVING and an error
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel from onStartCommand now targets this save's
            // loader.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, which the broadcasts read, and the stored status, which other
     * components read, in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        storeStatus(PREFS_VALUE_STATUS, newStatus);
    }

    private void storeStatus(String name, PlaylistStatus status)
    {
        final SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. storeStatus writes the enum name, which valueOf maps
     * back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_VALUE_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREFS_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored status persists across service instances until the next setStatus, so these
     * checks report the last recorded step rather than proving that work is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the age check, so a load started by this intent never reports
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent iStartService = new Intent(Audio461335_PlaylistManager.ACTION_LOAD, null, context, Audio461335_PlaylistManager.class);
        iStartService.putExtra(Audio461335_PlaylistManager.EXTRA_FILENAME, filename);
        iStartService.putExtra(Audio461335_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return iStartService;
    }

    private void broadcastSaved(String filename)
    {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Audio461335_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(Audio461335_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * The current status goes in every error broadcast; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Audio461335_PlaylistManager.ERROR_BROADCAST_ACTION);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(Audio461335_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            iBroadcast.putExtra(Audio461335_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            iBroadcast.putExtra(Audio461335_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(iBroadcast);
    }


    /**
     * Actions and broadcasts are built on this prefix, while extras use EXTRA_PREFIX, which starts
     * from PACKAGE instead.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.";
    }


    static private final String PACKAGE = "com.mivorio.dev704580.app868486";
    static private final String ACTION_PREFIX = getActionPrefix();
    static private final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Same string as ACTION_CANCEL, so onStartCommand and onHandleIntent both match the cancel
     * action.
     */
    static private final String CANCEL_PLAYLIST_MANAGER_ACTION = Audio461335_PlaylistManager.ACTION_CANCEL;
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static private final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    static private final String PREFS_VALUE_STATUS = "STATUS";
    /**
     * Name of the private preferences file that holds the single STATUS entry.
     */
    static private final String PLAYLIST_MANAGER_STATUS_PREFERENCES_NAME = PACKAGE + ".Audio461335.PlaylistManager";
}
