/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a named file through
 * Playlist.PlaylistLoader, checks its age and makes the result the current playlist, which is held
 * in a static field. EXPAND rebuilds that current playlist with Playlist.PlaylistExpander from
 * string-array resources and can save it afterwards, while SAVE writes the current playlist to a
 * file. Every status change is also committed to shared preferences, so other components can poll
 * it through readStatus and the isX helpers. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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
public class Audio461332_PlaylistManager extends IntentService {
    private final static String PACKAGE_NAME = "com.mivorio.dev704580.app868486";
    /**
     * Prefixes every action and broadcast name, and also names the shared-preferences file that
     * holds the status.
     */
    private final static String AUTHORITY = PACKAGE_NAME + ".Audio461332.PlaylistManager";
    // LOAD action constant and its extra names
    public static final String ACTION_LOAD = AUTHORITY + ".action.LOAD";
    /**
     * Carries the file to read on LOAD and the file to write on EXPAND and SAVE, and is echoed in
     * the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    /**
     * A long value; when it is absent LOAD uses one day, and a value of 0 or less accepts a file
     * of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // EXPAND action constant and its extra names
    public static final String ACTION_EXPAND = AUTHORITY + ".action.EXPAND";
    /**
     * Each of these four extras must name a string-array resource, because its value goes straight
     * to Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SAVE action constant and its extra names
    public static final String ACTION_SAVE = AUTHORITY + ".action.SAVE";

    // LOADED broadcast constant and its extra names
    public static final String BROADCAST_PLAYLIST_LOADED = AUTHORITY + ".broadcast.PLAYLIST_LOADED";
    /**
     * Sent instead of the error broadcast when a non-empty filename was tried but produced no
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = AUTHORITY + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    // EXPANDED broadcast constant and its extra names
    public static final String BROADCAST_PLAYLIST_EXPANDED = AUTHORITY + ".broadcast.PLAYLIST_EXPANDED";

    // SAVED broadcast constant
    public static final String BROADCAST_PLAYLIST_SAVED = AUTHORITY + ".broadcast.PLAYLIST_SAVED";

    // Error broadcast can be sent at various points; the status says which operation failed.
    public static final String BROADCAST_ERROR = AUTHORITY + ".broadcast.ERROR";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    // CANCEL action constant (no extra names needed)
    public static final String ACTION_CANCEL = AUTHORITY + ".action.CANCEL";

    /**
     * Static, so it is shared by every instance of this service and outlives onDestroy; LOAD and
     * EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist x) {
        currentPlaylist = x;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each expansion and left in place afterwards, so later cancel and onDestroy
     * checks still see the last one.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; the error and NOT_LOADED broadcasts send this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio461332_PlaylistManager() {
        super(Audio461332_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while the status is SAVING, so a save in progress is not flagged
        // as cancelled when the service stops, while a load in progress is.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would reach it only after the request
            // it is meant to interrupt has finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, and onHandleIntent then does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms; createLoadIntent always
                // sends 0 instead.
                final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                playlist = null;
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast that carries no filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilli);
                    // Any of the three cancellation sources wins, even when loadPlaylist already
                    // built a playlist; in that case the playlist is dropped and never becomes
                    // current.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the loaded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier LOAD or EXPAND left as current; with
                // none, it ends with ERROR_EXPANDING and an error broadcast that has no id.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, while a missing filename still attempts
                    // the save, which then ends in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived earlier stops the work before any resource is read,
                    // and the early return leaves the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Expand the playlist
                                playlistBuilder.author = playlist.author;
                                // The metadata from the current playlist is copied so the expanded
                                // playlist keeps it; the playlist's folder becomes the expander's
                                // fileName.
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.fileName = playlist.folder;
                                // The arrays are handed over in the order files, titles,
                                // descriptions, track types, and the expander's result replaces
                                // the local reference.
                                playlist =
                                        playlistBuilder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel received while expand was running counts as cancellation even if a
                    // playlist came back, so that playlist never becomes current.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist directly, since it only becomes
                        // current further down.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so receivers
                            // that read it in onReceive get the expanded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, and savePlaylist then sends
                        // its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                // With no current playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless the file loads without cancellation or failure and passes the age check.
     * Sets status on every outcome except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The current time is taken before the load. Example: with a max age of 86,400,000
                // ms, a file stamped 172,800,000 ms earlier gives age 172,800,000 and is STALE; a
                // timestamp in the future gives a negative age and is also STALE unless the max
                // age is 0 or less.
                long now = System.currentTimeMillis();
                playlistStore.load(Audio461332_PlaylistManager.this, filename);
                // A cancelled load sets no status here, so LOADING remains until the caller
                // detects the cancellation.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMilli <= 0 || (age >= 0 && age <= maxAgeMilli)) {
                        playlist = playlistStore.createPlaylist(Audio461332_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the NOT_LOADED broadcast can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each path ends in exactly one broadcast: SAVED on success, otherwise ERROR with status
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader also replaces playlistStore, so a CANCEL
            // during the save reaches this loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(Audio461332_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(AUTHORITY,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefName, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it returns the name last committed
     * by setStatus, converted back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String prefName = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(AUTHORITY,
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefName)) {
            String s = prefs.getString(prefName, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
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
     * Builds an explicit intent aimed at this service, so the service can be started directly with
     * it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the saved file regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field when the broadcast is sent, so each caller sets the
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlistId are optional; provide whichever apply.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name starts with this prefix, while the extra names use a
     * different one.
     */
    public static java.lang.String getActionPrefix() {
        return AUTHORITY + ".";
    }
}
