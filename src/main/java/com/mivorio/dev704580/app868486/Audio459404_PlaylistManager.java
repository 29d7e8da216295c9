/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader and rejects it as stale past a maximum age. An expand builds a full
 * playlist from the static currentPlaylist prototype plus four string-array resources via
 * Playlist.PlaylistExpander, and can then save it. Every status change is held in a volatile field
 * and also written to SharedPreferences, so other components can poll it through the static
 * getStatus helpers. A cancel request arrives through onStartCommand on the main thread, ahead of
 * the queued work, and reaches the worker through volatile fields.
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
public class Audio459404_PlaylistManager extends IntentService {

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Created for each EXPAND request and kept in a field so a CANCEL or onDestroy on the main
     * thread can reach the running expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; EXPAND reads it as the prototype, a
     * successful LOAD or EXPAND replaces it, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent; the worker checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Last value given to setStatus; broadcastError reads it for the STATUS extra, so setStatus
     * has to run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio459404_PlaylistManager() {
        super("Audio459404_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio459404_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result and error broadcast goes through it; onHandleIntent
        // only runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left running when the service is destroyed, while a load is
        // marked cancelled; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because IntentService runs queued intents one
            // after another: a CANCEL waiting behind a running LOAD or EXPAND would otherwise be
            // seen only after that work finished.
            if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast before any loader is created.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading has finished, so a playlist loaded just before a CANCEL is
                // discarded and reported as CANCELLED_LOADING instead of being announced.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Announce the loaded playlist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds, so a failed or
                        // stale load keeps the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status was set by loadPlaylist(): STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // prototype partway through the expansion.
                final Playlist playlistPrototype = currentPlaylist;
                if (playlistPrototype != null) {
                    final String playlistId = playlistPrototype.id;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // callers must supply each one for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
                    // a null filename still passes this test and later ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean save = (("".equals(filename)) == false) && (intent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistPrototype.id);
                        return;
                    } else {
                        if (playlistPrototype != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Create Playlist from template.
                                playlistExpander = new Playlist.PlaylistExpander(playlistPrototype.id, playlistPrototype.title);
                                if (playlistExpander != null) {
                                    // Retrieve string arrays from resources.
                                    String[] fileNameArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    playlistExpander.options = playlistPrototype.options;
                                    playlistExpander.flags = playlistPrototype.flags;
                                    playlistExpander.settings = playlistPrototype.settings;
                                    playlistExpander.extras = playlistPrototype.extras;
                                    playlistExpander.author = playlistPrototype.author;
                                    playlistExpander.imageUrl = playlistPrototype.imageUrl;
                                    playlistExpander.description = playlistPrototype.description;
                                    playlistExpander.link = playlistPrototype.link;
                                    // The prototype's folder becomes the expander's fileName.
                                    playlistExpander.fileName = playlistPrototype.folder;
                                    // Runs on the worker thread; a CANCEL from onStartCommand
                                    // calls cancel() on this same expander, which is checked right
                                    // after.
                                    playlist = playlistExpander.expand(fileNameArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                                }
                            }
                        }
                    }
                    // A cancelled expansion is reported as CANCELLED_EXPANDING even if expand
                    // still returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Notify the audio service.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, while currentPlaylist still
                        // holds the prototype at this point.
                        AudioService.onPlaylistExpanded(playlist);
                        // Announce the expanded playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before either PLAYLIST_SAVED or an ERROR carrying
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no prototype there is nothing to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist ePlaylist = currentPlaylist;
                savePlaylist(ePlaylist, filename);
            } else if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel action is handled in this service's onStartCommand() method.
            }
        }
    }

    private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
        // A fresh loader for each request, stored in the field so a CANCEL can mark it cancelled
        // while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before load() so the file's age is measured from the start of the request.
                final long LOAD_TIMESTAMP = System.currentTimeMillis();
                playlistLoader.load(this, FILENAME);
                if ((playlistLoader.isCancelled() == false) && (playlistLoader.hasError() == false)) {
                    // Example: with a max age of 86400000 and a file timestamp 90000000 ms before
                    // the load, FILE_AGE is 90000000, which is over the limit, so the status
                    // becomes STALE and null is returned. A timestamp in the future gives a
                    // negative age and is also stale, and a max age of 0 or less skips both tests.
                    final long FILE_AGE = LOAD_TIMESTAMP - playlistLoader.timestamp;
                    if ((MAX_AGE_MILLISECS > 0) && ((FILE_AGE < 0) || (FILE_AGE > MAX_AGE_MILLISECS))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told directly here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    private void savePlaylist(Playlist ePlaylist, String FILENAME) {
        // Any path that misses the early return falls through to ERROR_SAVING and an error
        // broadcast with the filename. That includes a null playlist, a null or empty filename, or
        // an IOException.
        if ((ePlaylist != null) && (FILENAME != null) && !"".equals(FILENAME)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the same field; because the status is SAVING, onDestroy
            // leaves this save running.
            playlistLoader = new Playlist.PlaylistLoader(ePlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, FILENAME);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(FILENAME);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(FILENAME, null);
    }

    private void setStatus(final PlaylistStatus STATUS) {
        status = STATUS;
        // Written through to preferences on every change so that getStatus works from any
        // ContextWrapper without reaching this instance.
        persistStatus("STATUS", STATUS);
    }

    private void persistStatus(final String SETTING_TAG, final PlaylistStatus STATUS) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTING_TAG, STATUS.name());
                // commit() blocks until the value is written, so a status read right after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            // Only names written by persistStatus are expected here, since valueOf throws
            // IllegalArgumentException for any other stored string; with nothing stored, UNKNOWN
            // is returned.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context CONTEXT, final String FILENAME) {
        // Names this class explicitly, so the LOAD action is delivered here regardless of intent
        // filters.
        Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.LOAD", null, CONTEXT, Audio459404_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILENAME);
        // A max age of zero disables the staleness check.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String FILENAME) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILENAME);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String playlistPrimaryFilename, final String PLAYLIST_ID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field rather than a parameter, so the caller's preceding setStatus
        // decides the reported status.
        broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
        if (playlistPrimaryFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", playlistPrimaryFilename);
        }
        if (PLAYLIST_ID != null) {
            broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", PLAYLIST_ID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Shared by the action and broadcast strings used above, but not by the extra keys, which
        // start with com.mivorio.dev704580.app868486.PlaylistManager.extra instead.
        return "com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.";
    }
}
