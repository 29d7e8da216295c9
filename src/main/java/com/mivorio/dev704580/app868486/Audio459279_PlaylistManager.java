/*
 * Runs as a background IntentService that loads, expands and saves playlists and reports each
 * outcome as a local broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the
 * worker thread in onHandleIntent. A CANCEL intent is caught earlier, on the main thread in
 * onStartCommand, so it can flag the running loader or expander. The static currentPlaylist is the
 * input to EXPAND and SAVE and is replaced after a successful load or expansion. Every status
 * change is also written to shared preferences, where readStatus and its helpers read it back.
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

public class Audio459279_PlaylistManager extends IntentService {
    /**
     * Action strings are this prefix plus action.LOAD, action.EXPAND, action.SAVE or
     * action.CANCEL; the prefix without its final dot also names the preferences file that holds
     * the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = (ACTION_PREFIX + "broadcast.");
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance; setCurrentPlaylist, broadcastLoaded and
     * broadcastExpanded write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Once set, cancelRequested stays true for this
     * instance.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio459279_PlaylistManager() {
        super("Audio459279_PlaylistManager");
        // The status stays UNKNOWN in memory until the first intent is handled; readStatus reads
        // the persisted value instead, which an earlier instance may have left.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are marked cancelled on destroy, but nothing is cancelled while the status is
        // SAVING, so a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is acted on here, before queueing, because onHandleIntent would only reach it
            // after the current intent finishes.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist p = loadPlaylist(fileName, maxAgeInMillis);

                    // A playlist is only treated as loaded when neither the CANCEL flag nor the
                    // loader or expander reports cancellation; broadcastLoaded still sends
                    // PLAYLIST_NOT_LOADED when p is null.
                    if ((!cancelRequested) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        broadcastLoaded(fileName, p);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion works from this snapshot of the shared playlist even if
                // currentPlaylist changes meanwhile.
                Playlist unexpanded = currentPlaylist;
                String unexpandedId = null;

                if (unexpanded != null) {
                    unexpandedId = unexpanded.id;

                    // Callers must supply all four array ids, because the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A missing filename extra is null, which passes this test, but savePlaylist
                    // later rejects it and reports ERROR_SAVING.
                    boolean saveToFile = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;

                    // A CANCEL that arrived before this point aborts without building an expander.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        if (unexpanded != null) {
                            Resources r = this.getResources();

                            if (r != null) {
                                // The expander is kept in a field so that CANCEL and onDestroy can
                                // cancel it while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    playlistExpander.description = unexpanded.description;
                                    playlistExpander.author = unexpanded.author;
                                    playlistExpander.imageUrl = unexpanded.imageUrl;
                                    playlistExpander.category = unexpanded.category;
                                    playlistExpander.link = unexpanded.link;
                                    playlistExpander.fileName = unexpanded.folder;

                                    // The four arrays are passed by position; expand runs on this
                                    // thread, and its playlist is read at once.
                                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, unexpandedId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist. broadcastExpanded
                            // then replaces currentPlaylist with the expanded one.
                            AudioService.onPlaylistExpanded(expanded);

                            broadcastExpanded(expanded);

                            // Saving follows the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveToFile) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or an
                // empty filename ends in ERROR_SAVING.
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

                savePlaylist(p, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a new loader kept in playlistLoader and returns the playlist only
     * when it is fresh. Every other outcome returns null and leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING); a cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                // If the open was cancelled, no status is set here; if it failed, ERROR_LOADING is set.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError())) {
                    // determine whether file is fresh or stale
                    long playlistAgeInMillis = now - playlistLoader.timestamp;

                    // With a positive maxAge, a timestamp in the future (negative age) also counts
                    // as stale. With a one-day maxAge, a file saved 25 hours ago is STALE, while
                    // maxAge 0 accepts any file.
                    if ((maxAgeInMillis > 0) && ((playlistAgeInMillis < 0) || (playlistAgeInMillis > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh playlist - load it
                        p = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before the PLAYLIST_LOADED broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Saves p through a new loader that wraps it; success sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if ((p != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(p);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(fileName);

                    // all done!
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    private void setStatus(PlaylistStatus status) {
        // The in-memory status is updated and persisted at once, so each step is visible to
        // readStatus in other components.
        this.status = status;

        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        final SharedPreferences p = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1), Context.MODE_PRIVATE);

        if (p != null) {
            final SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(name, status.name());

                // commit() writes synchronously, and each setStatus call in this class runs on the
                // worker thread.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1), Context.MODE_PRIVATE);

        if ((p != null) && p.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 disables the staleness
     * check, so any readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio459279_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastLoaded(String fileName, Playlist p) {
        if (p != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is replaced before the broadcast, so receivers can read it through
            // getCurrentPlaylist.
            currentPlaylist = p;

            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);

            broadcaster.sendBroadcast(intent);
        } else {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist p) {
        if (p != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = p;

            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
