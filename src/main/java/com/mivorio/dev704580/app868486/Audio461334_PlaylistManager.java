/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, turns it down if it is older than the allowed age and hands it to
 * AudioService. An expand builds a fuller playlist from four string-array resources plus the
 * current playlist's metadata, and a save writes a playlist through a loader. The static
 * currentPlaylist carries a loaded or expanded playlist into later expand and save requests.
 * Status changes are persisted for the static query helpers, and cancel requests reach running
 * work through volatile fields.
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

public class Audio461334_PlaylistManager extends IntentService {
    /**
     * Returns the prefix that the ACTION_ and BROADCAST_ strings below start with.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.";
    }
         // Used internally...
    private static final String ACTION_LOAD = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.action.CANCEL";

    /**
     * Actions of the intents sent through LocalBroadcastManager, so they are delivered only inside
     * the app's process.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager.broadcast.ERROR";

    /**
     * The FILENAME, PLAYLIST_ID and STATUS keys are reused on outgoing broadcasts; the other keys
     * appear only on incoming request intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key that hold the last status name; readStatus reads the same pair.
     */
    private static final String PREFS = "com.mivorio.dev704580.app868486.Audio461334.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader or expander of the request in progress, kept so that a cancel or onDestroy can
     * reach it; each load, save or expand replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and by package code through the accessors; set after a successful
     * load or expand, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio461334_PlaylistManager() {
        super("Audio461334_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since results are reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Just in case we get killed, make sure our readers & writers
        // respond to cancellation...
        if (status != PlaylistStatus.SAVING) {
            // We allow saving to drain, but abort anything else...
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than queued, because onStartCommand runs on the main
        // thread at once, while onHandleIntent would only see the intent after the running request
        // finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on to IntentService and queued;
        // onHandleIntent ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any cancellation, whether through the service flag, the loader or a leftover
                    // expander, wins over a loaded playlist, which is then discarded.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load or expand; without one it
                // fails at once with no playlist id.
                final Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistId = p.id;
                    // All four IDs must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a save is still attempted and
                    // then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expanded = null;
                        return;
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the long expand call, so a cancel that
                            // arrives meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist; the expander's
                                // fileName takes the playlist's folder.
                                expander.description = p.description;
                                expander.imageUrl = p.imageUrl;
                                expander.author = p.author;
                                expander.link = p.link;
                                expander.fileName = p.folder;
                                expanded = expander.expand(files, titles, descriptions,
                                        trackTypes).getPlaylist();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later save request writes the
                            // expanded version.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The expanded broadcast goes out before any save starts.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled within onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file was read without error, was not cancelled and is
     * young enough; otherwise returns null with the reason left in status. A cancelled load keeps
     * the LOADING status for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured against the
                // request time, not the end of a slow read.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    final long age = now - playlistFile.timestamp;
                    // Accepted when maxAge is zero or negative, or when 0 <= age <= maxAge; for
                    // example, with maxAge 86400000, a file saved 90000000 ms ago, or one
                    // timestamped in the future, is STALE.
                    if ((!(maxAge > 0)) || (age >=0 && age <= maxAge)) {
                        p = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes p to filename through a new loader and broadcasts SAVED or an error; nothing is
     * written when either argument is missing.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field; onDestroy skips cancelling it while status is SAVING so the
            // write can finish, but an ACTION_CANCEL still marks it cancelled.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves this instance and the persisted copy serves readStatus; broadcasts read the
     * field, so status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences p =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences p =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(STATUS_KEY)) {
                String status = p.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so they answer with the last status written even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load request for pl with a max age of 0, so the loaded file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String pl) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio461334_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, pl);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
