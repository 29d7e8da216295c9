/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A LOAD reads a playlist file,
 * drops it when it is older than the requested age, and publishes it as the static current
 * playlist. An EXPAND builds a new playlist from that current one plus four string-array
 * resources, and a SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, and the static is* helpers read it
 * back so other components can check progress. A CANCEL intent is handled by onStartCommand on the
 * main thread, which flags and cancels the running loader or expander while the worker is still
 * busy.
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

public class Audio459790_PlaylistManager extends IntentService {
    /**
     * Shared start of every action string below; each intent and broadcast action is this prefix
     * plus a suffix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev704580.app868486.Audio459790.PlaylistManager."; }

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the
     * prefsStatus key.
     */
    private static final String sharedPrefsName = "com.mivorio.dev704580.app868486.Audio459790.PlaylistManager";

    // Broadcast actions.
    private static final String actionExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String actionLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String actionNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String actionSaved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String actionError = getActionPrefix() + "broadcast.ERROR";

    // Intent actions.
    private static final String actionLoad = getActionPrefix() + "action.LOAD";
    private static final String actionExpand = getActionPrefix() + "action.EXPAND";
    private static final String actionSave = getActionPrefix() + "action.SAVE";
    private static final String actionCancel = getActionPrefix() + "action.CANCEL";

    // Intent extras.
    static final String extraPlaylistFilename = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    /**
     * Long extra; when missing it means 24 hours, and zero or below turns off the staleness check
     * in loadPlaylist.
     */
    static final String extraPlaylistMaxAgeMillis = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the string arrays given to the expander, in the order files, titles,
     * descriptions, track types.
     */
    static final String extraFilesResId = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    static final String extraTitlesResId = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    static final String extraDescriptionsResId = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extraTrackTypesResId = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when it is true and the filename is not empty, the expanded playlist is then
     * saved under that filename.
     */
    static final String extraSaveAfterExpand = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String extraPlaylistId = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast extra carrying the PlaylistStatus name, so receivers can tell which step failed
     * and why.
     */
    static final String extraStatus = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
    static final String prefsStatus = "STATUS";

    /**
     * Static, so it outlives each request and each service instance in the process; LOAD and
     * EXPAND replace it, SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND it handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled = false;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    public Audio459790_PlaylistManager() {
        super("Audio459790_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; receivers must register with the same
        // LocalBroadcastManager to hear them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so a save can finish; otherwise a
        // loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop service if cancel requested.
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect during an earlier request instead of waiting its turn.
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // Set before the slow read so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extraPlaylistFilename);
                // Defaults to 24 hours.
                final long playlistMaxAgeMillis = intent.getLongExtra(extraPlaylistMaxAgeMillis, 86400000L);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    // Attempt to load the playlist. Cancel the request if cancellation was requested previously
                    // or if the loader or the expander has been cancelled.
                    final Playlist newPlaylist = loadPlaylist(filename, playlistMaxAgeMillis);
                    // The check runs even when a playlist came back, so a cancel that lands
                    // mid-load keeps the result from becoming current.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers stale, not-found, I/O error and failed loads. The
                    // not-loaded broadcast carries the status loadPlaylist set.
                    if (newPlaylist != null) {
                        // Cache the new playlist.
                        if (newPlaylist != null) {
                            // Broadcast notification that playlist load was successful.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(actionLoaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            Audio459790_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(extraPlaylistFilename, filename);
                            broadcastIntent.putExtra(extraPlaylistId, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    else {
                        // Broadcast not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionNotLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // For an old file this is STALE, and for a missing one NOT_FOUND.
                        broadcastIntent.putExtra(extraStatus, status.name());
                        broadcastIntent.putExtra(extraPlaylistFilename, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = Audio459790_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    // There is no loaded playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Taken before expansion so the cancel and error broadcasts below can name the
                // source playlist.
                final String playlistId = sourcePlaylist.id;
                Playlist newPlaylist = null;
                // Each missing ID defaults to 0; callers must supply all four for getStringArray
                // below to find the arrays.
                final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                final String filename = intent.getStringExtra(extraPlaylistFilename);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expand.
                final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpand, false);

                // A cancel that came before this request ends it before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null){
                    // Expand the currently loaded playlist with the source items defined in the intent parameters.
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a CANCEL or onDestroy on the
                        // main thread can cancel it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's metadata, and its file name
                            // comes from the source's folder.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;
                            expander.fileName = sourcePlaylist.folder;

                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist from a cancelled
                // expander is never used.
                if (expander != null && expander.isCancelled()) {
                    // The expand operation was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand AudioService the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // Broadcast notify that the playlist was expanded successfully.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the source as current, so a later SAVE writes the expanded
                        // playlist.
                        Audio459790_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(extraPlaylistId, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast and moves status on to SAVING, then SAVED
                    // or ERROR_SAVING, overwriting EXPANDED.
                    if (savePlaylist) savePlaylist(newPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio459790_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(extraPlaylistFilename));
                return;
            } else if (actionCancel.equals(action)) {
                // Do nothing, the stop process is initiated by onStartCommand.
            }
        }
    }

    /**
     * Returns null for stale, not-found, I/O error, failed or cancelled loads, and sets a status
     * for all but a cancel. The loader goes into the field so it can be cancelled from the main
     * thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Read the requested playlist from its file.
        Playlist newPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;
        try {
            // now is taken before the read, so time spent loading the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns with status still LOADING, which onHandleIntent then
            // replaces with CANCELLED_LOADING.
            if (storage.isCancelled() || storage.hasError()) return null;
            long playlistAge = now - storage.timestamp;
            // Example: with maxAgeMillis 86,400,000, a playlist written 90,000,000 ms before now
            // is STALE and one written 3,600,000 ms before is FRESH; a timestamp later than now
            // gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // Only a fresh playlist is built and handed to AudioService; a stale one is
                // dropped and null is returned.
                newPlaylist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the new playlist to AudioService.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch(FileNotFoundException e2) {
            // Caught before IOException because FileNotFoundException is its subclass; the reverse
            // order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, and an IOException all fall through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist replaces the field, letting onStartCommand cancel
            // the save; onDestroy leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {
        // Field first, then preferences, so later broadcasts on this thread and readers of
        // readStatus both see the new value.
        this.status = status;
        storeStatus(prefsStatus, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step, such
                // as a broadcast, runs.
                editor.commit();
            }
        }
    }
    /**
     * Reads the stored status, not the field, so callers need no reference to the service; with
     * nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefsStatus)) {
            status = PlaylistStatus.valueOf(prefs.getString(prefsStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * These report the last status written, which stays in preferences after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 turns off the staleness check, so a load started by this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(actionLoad, null, context, Audio459790_PlaylistManager.class);
        loadPlaylistIntent.putExtra(extraPlaylistFilename, filename);
        loadPlaylistIntent.putExtra(extraPlaylistMaxAgeMillis, (long)0);
        return loadPlaylistIntent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraPlaylistFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * status is read when the broadcast is built, so callers set the failure status first;
     * filename and playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraStatus, status.name());
        if (filename != null) broadcastIntent.putExtra(extraPlaylistFilename, filename);
        if (playlistId != null) broadcastIntent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
