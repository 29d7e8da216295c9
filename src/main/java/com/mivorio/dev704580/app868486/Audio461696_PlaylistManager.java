/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * from a file, expands the last playlist with track data from string-array resources, and saves a
 * playlist. onHandleIntent picks the job by comparing the action with getActionPrefix plus a
 * suffix. Each step goes through setStatus, which updates a volatile field and writes the status
 * name into private shared preferences, so readStatus and the is* helpers can report progress to
 * other components. The static lastPlaylist carries a playlist from a load to a later expand or
 * save. Results go out as local broadcasts. Cancel intents are handled in onStartCommand on the
 * main thread, where they stop the loader and expander held in fields.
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
 * An {@link IntentService} subclass for loading, expanding or saving playlists in an asynchronous fashion.
 * Activities can send intents for loading and saving playlists to the intent service.  Operations
 * can be cancelled by sending a cancel intent.  When any operation is finished, it broadcasts an
 * intent informing the app of the result.
 */
public class Audio461696_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND store their result here,
     * and EXPAND and SAVE read it. Intent order therefore matters: a SAVE sent before any playlist
     * has been stored here ends in ERROR_SAVING.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. broadcastError copies it into the STATUS
     * extra, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread between job
     * steps.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field, not a local, so a CANCEL intent or onDestroy can cancel the expander while
     * it runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Holds the loader for the current load or save, so it can be marked CANCELLED from the main
     * thread. Each loadPlaylist or savePlaylist call replaces it with a new instance.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Set in onCreate and used for every result broadcast, which stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set the last playlist loaded from data store so that it can be expanded.
     */
    static void setLastPlaylist(Playlist aPlaylist) {
        lastPlaylist = aPlaylist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public Audio461696_PlaylistManager() {
        super("Audio461696_PlaylistManager");
    }

    /**
     * broadcastManager must be ready here, before any queued intent reaches onHandleIntent and
     * tries to broadcast.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the status is SAVING, the loader's state is left untouched. In any other status, a
     * loader that is still loading or saving is marked CANCELLED. A pending or running expander is
     * cancelled either way.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
            && playlistStorage != null
                && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null
            && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent anIntent, int flags, int startId) {
        if (anIntent != null) {
            final String action = anIntent.getAction();
            if ((Audio461696_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // After the stop request, onDestroy runs and checks the loader and expander again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService and queued. A CANCEL
        // that reaches onHandleIntent matches an empty branch there and does nothing.
        return super.onStartCommand(anIntent, flags, startId);
    }

    /**
     * Action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR". Extra keys use their own, separate prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent anIntent) {
        if (anIntent != null) {
            final String action = anIntent.getAction();
            if ((Audio461696_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // The status becomes LOADING before the filename is checked. A missing or empty
                // filename therefore goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = anIntent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAge
                        = anIntent.getLongExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // Loading can be cancelled, so the loader is kept in a field
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. playlistBuilder may
                    // still hold the expander from an earlier EXPAND job, and its cancelled state
                    // also counts here.
                    if (cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The playlist is stored in lastPlaylist before the broadcast is sent, so
                        // receivers that call getLastPlaylist see the new playlist.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction(Audio461696_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Put the loaded playlist in storage
                                Audio461696_PlaylistManager.lastPlaylist = loadedPlaylist;

                                // Put any extras in the intent broadcast
                                loadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                                // Broadcast the intent.
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING. The
                            // STATUS extra tells receivers which one it was.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent
                                    .setAction(Audio461696_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Put any extras in the intent broadcast
                            notLoadedIntent
                                    .putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent
                                    .putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);

                            // Broadcast the intent.
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ((Audio461696_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on the playlist as it was when expanding started
                Playlist playlist = lastPlaylist;
                // With no stored playlist there is nothing to expand. The error broadcast then
                // carries only the STATUS extra.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keeps the id so the error broadcasts after expansion still name the playlist
                // being expanded.
                String cancelledPlaylist = playlist.id;

                // A missing resource-id extra reads as 0.
                int filesResourceId = anIntent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = anIntent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = anIntent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = anIntent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = anIntent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                // An empty filename never triggers a save. A null filename with the flag set still
                // gives true, because !"".equals(null) is true; savePlaylist then reports
                // ERROR_SAVING.
                boolean saveToo = !"".equals(filename) && anIntent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is published to the field before the resource arrays are
                        // read, so a CANCEL arriving from here on can reach it.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            // Track data from the resource arrays
                            String[] audios = resources.getStringArray(filesResourceId);
                            // The four arrays are read from separate resources and passed side by
                            // side to expand.
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Prepare the playlist builder
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.album = playlist.album;
                            playlistBuilder.genre = playlist.genre;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.link = playlist.link;
                            playlistBuilder.fileName = playlist.folder;
                            expandedPlaylist = playlistBuilder
                                    .expand(audios, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }

                // Cancellation takes precedence: a cancelled expander is reported as
                // CANCELLED_EXPANDING even if a playlist came back.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cancelledPlaylist);
                } else if (expandedPlaylist != null) {
                    // The status becomes EXPANDED and AudioService is handed the expanded playlist
                    // before the success broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Report success
                    if (expandedPlaylist != null) {
                        Intent intent =  new Intent();
                        intent.setAction(Audio461696_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the expanded playlist in storage
                        Audio461696_PlaylistManager.lastPlaylist = expandedPlaylist;

                        // Put the playlist id in the intent
                        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(intent);
                    }

                    // The save runs after the expanded broadcast and sets the status to SAVING,
                    // then to SAVED or ERROR_SAVING. readStatus will no longer report EXPANDED
                    // once that happens.
                    if (saveToo) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // No expanded playlist and no cancellation, for example when getResources
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, cancelledPlaylist);
                }

            } else if ((Audio461696_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = anIntent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");

                // Saves whatever lastPlaylist holds when this job runs. A null playlist or a null
                // or empty filename yields ERROR_SAVING and an error broadcast.
                savePlaylist(lastPlaylist, filename);
            } else if ((Audio461696_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param aFilename the file to load from
     * @param aMaxAge if the saved playlist is older than this, it is not used to initialize
     *                AudioService and a stale status is set.  Zero or less accepts the
     *                playlist regardless of its age.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAge) {
        Playlist playlist = null;
        // A fresh loader replaces the field, so a CANCEL sent during this load marks this loader
        // and not an earlier one.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Load the file and create a playlist
                long time = System.currentTimeMillis();
                // The clock is read before load, and delta is measured against the timestamp the
                // loader reports after loading.
                playlistStorage.load(this, aFilename);

                // Report success
                if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
                    long delta = time - playlistStorage.timestamp;
                    // Example: maxAge 86400000, time 1000000000, timestamp 900000000 gives delta
                    // 100000000, which exceeds maxAge, so the result is STALE. A timestamp later
                    // than now makes delta negative, which is also STALE. A maxAge of 0 or less
                    // skips the check.
                    if (aMaxAge > 0 && (delta < 0 || delta > aMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A playlist is created, and AudioService notified, only on this fresh
                        // path. STALE, NOT_FOUND and error paths all return null.
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught as a general read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every outcome is broadcast: PLAYLIST_SAVED on success, ERROR otherwise. While this save
     * runs, the status is SAVING, so onDestroy leaves the new loader running.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(aFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(aFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
        }
    }

    /**
     * Each change is written straight to shared preferences, which is how other components read
     * progress through readStatus.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        persistStatus("STATUS", aStatus);
    }

    private void persistStatus(String aKey, PlaylistStatus aPlaylistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(aKey, aPlaylistStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is on
                // disk before the job continues.
                editor.commit();
            }
        }
    }

    /**
     * Get the last known status of the playlist manager.  This can be used by activities that run
     * the playlist manager expanding, saving, or loading Playlists to find out what has happened
     * and to alert the user of the status and possibly provide the user with the option to cancel
     * the long-running operation.
     */
    static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored string does not name a PlaylistStatus constant.
        PlaylistStatus aPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = aContextWrapper.getSharedPreferences("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            aPlaylistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return aPlaylistStatus;
    }

    /**
     * Is the playlist manager currently expanding a playlist?
     */
    static boolean isExpanding(ContextWrapper aContextWrapper) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component sharing the app's preferences.
        return PlaylistStatus.EXPANDING == readStatus(aContextWrapper);
    }

    /**
     * Is the playlist manager currently loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
        // True while a load or an expansion is in progress according to the stored status.
        PlaylistStatus status = readStatus(aContextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Is the playlist manager currently saving or expanding a playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus status = readStatus(aContextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Create an intent that will load the specified playlist.
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        // An explicit intent aimed at this service class, so only this service receives it.
        Intent intent
                = new Intent(Audio461696_PlaylistManager.getActionPrefix() + "action.LOAD", null, aContext, Audio461696_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", aFilename);

        // A maximum age of zero accepts the saved playlist regardless of its age
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Receivers learn which file was written from the FILENAME extra.
     */
    private void broadcastSaved(String aFilename) {
        Intent intent = new Intent();
        intent.setAction(Audio461696_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", aFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status first. A null
     * filename or playlist id leaves out that extra instead of sending null.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(Audio461696_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
        if (aFilename != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
