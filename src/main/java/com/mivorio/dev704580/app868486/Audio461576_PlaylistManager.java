/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send an action intent with extras.
 * onHandleIntent dispatches on that action and hands file access to a Playlist.PlaylistLoader and
 * resource-based expansion to a Playlist.PlaylistExpander. Both are held in volatile fields, so
 * onStartCommand and onDestroy, which run on the main thread, can cancel them. The playlist
 * produced by the latest successful load or expand sits in a static field that later expand and
 * save requests act on. Each status change is also written to private SharedPreferences, where
 * loadStatus and its helpers read it back.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461576_PlaylistManager extends IntentService
{
    private static final String NAME = "Audio461576_PlaylistManager";
    private static final String NAME_PREFIX = "com.mivorio.dev704580.app868486.Audio461576.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    /**
     * The status preferences file is named after NAME_PREFIX, and STATUS is the only key written
     * into it.
     */
    private static final String STATUS_DATA = NAME_PREFIX;
    private static final String STATUS = "STATUS";

    private static final String LOAD = "LOAD";
    private static final String SAVE = "SAVE";
    private static final String EXPAND = "EXPAND";
    private static final String CANCEL = "CANCEL";

    private static final String RETURN_STATUS = "STATUS";

    /**
     * Each action string is NAME_PREFIX + ".action." + the verb. They are private, so in this file
     * only createLoadIntent builds a request with one of them.
     */
    private static final String ACTION_LOAD = NAME_PREFIX + ".action." + LOAD;
    private static final String ACTION_SAVE = NAME_PREFIX + ".action." + SAVE;
    private static final String ACTION_EXPAND = NAME_PREFIX + ".action." + EXPAND;
    private static final String ACTION_CANCEL = NAME_PREFIX + ".action." + CANCEL;

    private static final String BROADCAST = "broadcast";
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ERROR = "ERROR";

    /**
     * ACTION_PREFIX() can run during static initialization because it reads only the compile-time
     * constant NAME_PREFIX. For example, BROADCAST_ERROR becomes NAME_PREFIX + ".broadcast.ERROR".
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX() + BROADCAST + "." + PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX() + BROADCAST + "." + PLAYLIST_SAVED;
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX() + BROADCAST + "." + PLAYLIST_EXPANDED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX() + BROADCAST + "." + PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_ERROR = ACTION_PREFIX() + BROADCAST + "." + ERROR;

    private static final String PLAYLIST_ID = "PLAYLIST_ID";
    private static final String FILENAME = "FILENAME";
    private static final String FILES_RES_ID = "FILES_RES_ID";
    private static final String TITLES_RES_ID = "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

    /**
     * Extra keys use EXTRA_PREFIX, which lacks the Audio461576 segment found in NAME_PREFIX.
     * EXTRA_STATUS comes out as EXTRA_PREFIX + "STATUS".
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + PLAYLIST_ID;
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + FILENAME;
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + FILES_RES_ID;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + TITLES_RES_ID;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + DESCRIPTIONS_RES_ID;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + TRACK_TYPES_RES_ID;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + SAVE_AFTER_EXPANDING;
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + MAX_AGE_MILLISECS;
    public static final String EXTRA_STATUS = EXTRA_PREFIX + RETURN_STATUS;


    /**
     * Created in onCreate. Every broadcast from this service goes through it, so receivers must
     * register with LocalBroadcastManager, not with the Context.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * A new loader replaces this on each load and each save, so cancellation always reaches the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the cancel action and never cleared, so once set, every later expand on this
     * instance ends as CANCELLED_EXPANDING and every later load ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call. Its name goes into error and not-loaded broadcasts, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared by every instance in the
     * process. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio461576_PlaylistManager()
    {
        // The IntentService class uses the name to label the worker thread.
        super(NAME);
    }

    /**
     * Package access lets other classes seed or read the playlist that expand and save requests
     * work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio461576_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio461576_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // IntentService calls onCreate before any intent reaches onHandleIntent, so the
        // broadcaster is ready for every send.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is left alone only while status is SAVING, so an in-progress save can finish.
        // Any other loading or saving loader is marked CANCELLED by writing its state directly. A
        // pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel request reaches a job that
     * is still running on the worker. The cancel intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000.
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is an error. A null filename produces an error
                // broadcast with no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and wins over its result. A
                    // cancelled expander left over from an earlier expand also counts.
                    if (cancelled ||
                            ((storage != null) && storage.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist toBeExpanded = getCurrentPlaylist();

                if (toBeExpanded != null) {
                    Playlist playlist = null;

                    String playlistId = toBeExpanded.id;

                    // All four ids must be supplied. A missing one stays 0, which is not a valid
                    // resource id, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a non-empty filename. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expand before an expander is built,
                    // and the current playlist stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                        return;
                    } else if (toBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander for each request. Storing it in the field lets a
                            // cancel or onDestroy reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's data into the expander
                                expander.files = toBeExpanded.files;
                                expander.titles = toBeExpanded.titles;
                                expander.descriptions = toBeExpanded.descriptions;
                                expander.trackTypes = toBeExpanded.trackTypes;
                                expander.author = toBeExpanded.author;
                                expander.imageUrl = toBeExpanded.imageUrl;
                                expander.description = toBeExpanded.description;
                                expander.link = toBeExpanded.link;
                                // The expander's fileName comes from the playlist's folder, not
                                // from the filename extra.
                                expander.fileName = toBeExpanded.folder;

                                // expand gets the four resource arrays, and the result comes from
                                // getPlaylist. A null result leads to ERROR_EXPANDING below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if it produced a playlist.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, as do the current playlist and
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that
                        // broadcast before the SAVED or error one. Status then moves on from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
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
                // Saves whatever playlist is current. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and passes the age
     * check. Otherwise it returns null with status set, except after a cancel, where status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        storage = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (storage != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (storage.isCancelled()) {
                    // DO NOTHING
                } else if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - storage.timestamp;
                    // A positive max age enables the check. With a max of 86400000 and a timestamp
                    // 90000000 ms before now, age is 90000000, which is more than the max, so the
                    // playlist is STALE. A timestamp in the future gives a negative age and is
                    // stale too.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early, after SAVED and its broadcast. A null playlist, a null
     * or empty filename and an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being saved and replaces the field, so onDestroy sees
            // this save while status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String saveField, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_DATA, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(saveField, status.name());
                // commit writes synchronously on the worker thread, so a loadStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_DATA, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

            result = status;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, not the field, so it works from any ContextWrapper without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so any playlist that loads without error is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name goes in EXTRA_STATUS so receivers can tell what failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A method, not a constant, so the public broadcast fields can call it in their initializers.
     * It returns NAME_PREFIX followed by a dot.
     */
    public static String ACTION_PREFIX() {
        return NAME_PREFIX + ".";
    }
}
