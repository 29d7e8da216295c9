/*
 * Runs playlist work on a background worker thread, one queued intent at a time, and reports each
 * outcome through local broadcasts. LOAD reads a saved playlist through a PlaylistLoader and
 * applies an age limit. EXPAND builds a full playlist from the static lastPlaylist plus four
 * string-array resources through a PlaylistExpander, and can save the result afterwards. SAVE
 * writes lastPlaylist to a file. CANCEL is caught in onStartCommand on the calling thread,
 * flagging and cancelling whichever loader or expander is current. Each status change is kept in a
 * field and also written to SharedPreferences, so the static readStatus helpers can query progress
 * from elsewhere.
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

public class Audio461678_PlaylistManager extends IntentService {

    /**
     * Prefix for incoming actions and outgoing broadcast actions; getActionPrefix returns it so
     * receivers can build matching filter strings.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev704580.app868486.Audio461678.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    /**
     * These three are written on the worker thread and read from onStartCommand and onDestroy on
     * another thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL and never cleared here, so once set, any LOAD or EXPAND that this
     * instance handles later ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; it is the input to EXPAND and SAVE and is
     * replaced after each successful load or expansion.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio461678_PlaylistManager() {
        super("Audio461678_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled
        // when the service stops.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches the job in progress.
        if (intent != null) {
            String action = intent.getAction();
            // Cancelling here works because this runs at once, while onHandleIntent may be busy
            // with the job being cancelled.
            if ((INTENT_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued; it reaches an empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on a worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((INTENT_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails before any loader is created, so playlistStore
                // keeps its previous value.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /*playlistId*/ null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                final boolean interrupted = (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled());
                // The status is set first because broadcastError copies the current status into
                // its intent.
                if (cancelled || interrupted) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
                if (cancelled || interrupted) {
                    broadcastError(filename, /*playlistId*/ null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast for UI
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(INTENT_PREFIX + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is updated before sending, so a receiver that calls
                        // getLastPlaylist gets this playlist.
                        lastPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        playlistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        // send the intent!
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {  // nothing loaded, tell the UI the resulting status
                    // broadcast for UI
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    // send the intent!
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ((INTENT_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static is read once into a local, so a setLastPlaylist call during expansion
                // cannot swap the source mid-way.
                final Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;

                // The four IDs default to 0, and Resources.getStringArray throws for an ID that
                // does not exist, so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int track_typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving needs both the flag and a filename that is not empty; savePlaylist
                // rejects a null filename as well.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources res = getResources();
                    // The expander is kept in the field so that a CANCEL arriving during expand
                    // can reach it.
                    if (res != null && (playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id,
                            playlistToExpand.title)) != null) {
                        String[] mediaArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(track_typesResId);

                        playlistBuilder.author = playlistToExpand.author;
                        playlistBuilder.album = playlistToExpand.album;
                        playlistBuilder.imageUrl = playlistToExpand.imageUrl;
                        playlistBuilder.genre = playlistToExpand.genre;
                        playlistBuilder.description = playlistToExpand.description;
                        playlistBuilder.link = playlistToExpand.link;
                        // The source folder is passed on as the expander's fileName.
                        playlistBuilder.fileName = playlistToExpand.folder;
                        // The four arrays are handed to expand together, in the order files,
                        // titles, descriptions, track types.
                        playlist = playlistBuilder.expand(mediaArray, titlesArray, descriptionsArray, trackTypesArray)
                                .getPlaylist();
                    }
                }
                // A CANCEL during expand or getPlaylist cancels playlistBuilder, so its state catches
                // a cancel made mid-expansion.
                final boolean interrupted = (playlistBuilder != null && playlistBuilder.isCancelled());
                if (interrupted) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set before AudioService and the UI are told, so readStatus no
                    // longer reports EXPANDING when they react.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded result.
                    AudioService.onPlaylistExpanded(playlist);  // do this here after successful expansion
                    if (playlist != null) {
                        // broadcast for UI
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        // send the intent!
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the expanded broadcast, so the UI gets PLAYLIST_EXPANDED
                    // first, then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {  // failure to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((INTENT_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // With no lastPlaylist or no filename, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(lastPlaylist, filename); // savePlaylist handles error conditions
            } else if ((INTENT_PREFIX + "action.CANCEL").equals(action)) {
                // the cancel itself is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * fresh enough; otherwise it returns null and leaves the reason in status. With maxAgeMillis
     * 86400000 and a timestamp one hour old, age is 3600000, so the result is FRESH; at 25 hours
     * it is STALE. A timestamp in the future gives a negative age, which is also STALE, and
     * maxAgeMillis of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On a cancelled load the status stays LOADING, a failed load sets ERROR_LOADING,
                // and null is returned.
                boolean interrupted = playlistStore.isCancelled() || playlistStore.hasError();
                if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!interrupted) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist only on this fresh path.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new PlaylistLoader built from the playlist and reports SAVED or
     * ERROR_SAVING. A null playlist, null filename or empty filename skips the save and goes
     * straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With the status already SAVING, onDestroy will not mark this loader as cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();  // fall through
            }
        }
        // Reached for rejected input and for a failed write alike; the error broadcast carries the
        // filename when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step; the field is what broadcastError reads,
     * and the preference is what readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev704580.app868486.Audio461678.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. A stored name that does not match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev704580.app868486.Audio461678.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent aimed at this service; the max age of 0 means any stored playlist loads
     * as FRESH, however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_PREFIX + "action.LOAD", null, context,
                Audio461678_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", /*millisecs*/0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

}
