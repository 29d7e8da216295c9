/*
 * Runs playlist work in the background, one request at a time on a single worker thread: LOAD
 * reads a stored playlist, EXPAND builds a bigger playlist from string-array resources, and SAVE
 * writes a playlist to local storage. Results go out as local broadcasts and are shared through
 * the static currentPlaylist, which LOAD and EXPAND fill and EXPAND and SAVE read, so a LOAD must
 * succeed before EXPAND or SAVE can do anything. Each step records a PlaylistStatus both in a
 * field and in a private preferences file, and the static readStatus helpers read it back. A
 * CANCEL request is handled on the main thread by raising a flag and cancelling the active loader
 * or builder, and the worker checks for this after each long step.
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
 * onHandleIntent runs on the IntentService worker thread while onStartCommand and onDestroy run on
 * the main thread, so the fields that both sides touch are volatile.
 */
public class Audio459792_PlaylistManager extends IntentService {

    //------------------------------------------------
    // Constants.
    //------------------------------------------------

    public static String getActionPrefix() {
        // Every action and broadcast name starts with this prefix, so any change here changes the
        // names that senders and receivers must agree on; the extra keys below are separate
        // literals and do not use it.
        return "com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.";
    }

    /**
     * These are built from getActionPrefix() when the class is initialised and are compared
     * against the incoming intent's action in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /**
     * The same keys are read from request intents and written on result broadcasts; FILENAME,
     * PLAYLIST_ID and STATUS are the ones that go out with results.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    /**
     * The status is stored under a single key in this private file, which lets other components
     * poll progress through readStatus without binding to the service.
     */
    private static final String PREF_FILE = "com.mivorio.dev704580.app868486.Audio459792.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    //------------------------------------------------
    // Common fields.
    //------------------------------------------------

    // Broadcaster used to send events with local intents.
    private LocalBroadcastManager broadcaster;

    // Status of this run of the background service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Object for holding the current loaded Playlist.
    private static Playlist currentPlaylist;

    //------------------------------------------------
    // Fields related to the loading of a Playlist.
    //------------------------------------------------

    // The object responsible for loading the playlist.
    private volatile Playlist.PlaylistLoader loader;

    //------------------------------------------------
    // Fields related to the building of a Playlist.
    //------------------------------------------------

    // The object responsible for building the playlist.
    private volatile Playlist.PlaylistExpander builder;

    // If true then the expansion is cancelled
    private volatile boolean cancelled;

    /**
     * Creates an PlaylistManager (an IntentService).
     *
     * The name is used for naming the worker thread.
     */
    public Audio459792_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio459792_PlaylistManager");
    }

    //------------------------------------------------
    // Static getters and setters.
    //------------------------------------------------

    static void setCurrentPlaylist(Playlist aPlaylist) { Audio459792_PlaylistManager.currentPlaylist = aPlaylist;}

    /**
     * currentPlaylist is static, so it survives after IntentService stops this instance once its
     * queue is empty, and the next instance's EXPAND or SAVE can use it.
     */
    static Playlist getCurrentPlaylist() {return Audio459792_PlaylistManager.currentPlaylist;}

    //------------------------------------------------
    // Lifecycle events.
    //------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast helper relies on this field.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a loader that is still loading or saving is marked CANCELLED so the worker's
        // checks discard its result; this is skipped while the status is SAVING, so a save that is
        // under way is not interrupted.
        if (
                (this.status != PlaylistStatus.SAVING)
                        &&
                        (
                                (this.loader != null)
                                        &&
                                        (this.loader.isLoading() || this.loader.isSaving())
                        )
                )
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The builder is cancelled only if it has not finished yet; a completed expansion is left
        // alone.
        if (
                (this.builder != null)
                        &&
                        (this.builder.isPending() || this.builder.isRunning())
                ) this.builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once rather than waiting behind a LOAD or EXPAND that is already running.
        if (
                (intent != null)
                        &&
                        ACTION_CANCEL.equals(intent.getAction())
                ) {
            // Nothing in this class clears this flag, so any LOAD or EXPAND that this instance
            // handles afterwards reports itself as cancelled.
            this.cancelled = true;

            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.builder != null) this.builder.cancel();
            // Stopping the service leads to onDestroy, which checks the loader and builder once
            // more.
            stopSelf();
        }

        // The CANCEL intent is also handed to super and queued; onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // ======================= LOAD =================================
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the limit is 86,400,000 ms (24 × 60 × 60 × 1000, one
                // day); createLoadIntent always sends 0, which turns off the age check in
                // loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING before any
                // loader is created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist aPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after loadPlaylist returns because a CANCEL on the main
                // thread can arrive while loading runs; a cancelled request reports
                // CANCELLED_LOADING even if a playlist was built.
                if (
                        (this.cancelled)
                                ||
                                (
                                        (this.loader != null)
                                                &&
                                                (this.loader.isCancelled())
                                )
                                ||
                                (
                                        (this.builder != null)
                                                &&
                                                (this.builder.isCancelled())
                                )
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (aPlaylist != null) {
                    // Broadcast success.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so a stale, missing, failed or
                    // cancelled load leaves the previous playlist in place for EXPAND and SAVE.
                    currentPlaylist = aPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast failure.
                    Intent broadcastIntent = new Intent();
                    // The status set inside loadPlaylist (for example STALE, NOT_FOUND or
                    // ERROR_LOADING) is sent along so that receivers can tell why nothing was
                    // loaded.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // ======================= EXPAND =================================
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds when the request is handled, so a
                // LOAD or setCurrentPlaylist call has to come first.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept in a local so that the cancel and error broadcasts below can name
                // the original playlist.
                final String originalPlaylistId = originalPlaylist.id;

                final Resources resources = this.getResources();
                Playlist expandedPlaylist = null;

                // Get the ID numbers of the string arrays.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes the empty-string test; if saving was requested,
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean needToSave = (
                        (!("".equals(filename)))
                                &&
                                (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                );
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    if (resources != null) {
                        // The builder takes the original id and title, and the lines below copy
                        // the remaining metadata; note that the builder's fileName is filled from
                        // the original's folder.
                        this.builder = new Playlist.PlaylistExpander(
                                originalPlaylist.id,
                                originalPlaylist.title
                        );
                        if (this.builder != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            this.builder.author = originalPlaylist.author;
                            this.builder.imageUrl = originalPlaylist.imageUrl;
                            this.builder.description = originalPlaylist.description;
                            this.builder.link = originalPlaylist.link;
                            this.builder.fileName = originalPlaylist.folder;
                            // The four arrays are passed as they were read, and expand returns an
                            // object whose getPlaylist() yields the result.
                            expandedPlaylist = this.builder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // This is checked after getPlaylist() because a CANCEL on the main thread can cancel the
                // builder while expand or getPlaylist is running.
                if ((this.builder != null) && (this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set before the broadcast and the optional save; if a save
                    // follows, savePlaylist moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast success.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (needToSave)
                        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // ======================= SAVE =================================
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist makes
                // savePlaylist report ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * @param filename local filename of the playlist to load.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliseconds) {
        // Returns null for a stale, missing, failed or cancelled load, and the status records
        // which one; only a fresh load returns a playlist.
        Playlist aPlaylist = null;
        // A new loader is created for every load and kept in a field so that onStartCommand and
        // onDestroy can cancel it from the main thread.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long currentTimeMilliseconds = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (
                        (!this.loader.isCancelled())
                                &&
                                (!this.loader.hasError())
                        ) {
                    // Need to check if the stored playlist is fresh enough.
                    final long playlistTimeMilliseconds = this.loader.timestamp;
                    // Example: with the default limit of 86,400,000 ms, a playlist saved 25 hours
                    // earlier has an age of 90,000,000 ms, which is over the limit, so it is STALE
                    // and null is returned.
                    final long playlistAgeMilliseconds = currentTimeMilliseconds - playlistTimeMilliseconds;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale; a limit of 0 or less accepts every age.
                    if ((maxAgeMilliseconds > 0)
                            && ((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
                        // The stored playlist is too old to be used.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch creates a Playlist and notifies AudioService, so stale
                        // or failed loads never reach it.
                        aPlaylist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(aPlaylist);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }

    /**
     * @param aPlaylist the Playlist object to have its elements persisted to local storage
     * @param filename  local filename to store the playlist.
     */
    private void savePlaylist(final Playlist aPlaylist,
                              final String filename) {
        // The single saved flag sends bad input and a failed write through the same error path
        // below.
        boolean saved = false;
        if (
                (aPlaylist != null)
                        &&
                        (
                                (filename != null)
                                        &&
                                        (!("".equals(filename)))
                        )
                ) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a LOAD; because the status is SAVING, onDestroy
            // will not cancel this one.
            this.loader = new Playlist.PlaylistLoader(aPlaylist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                // SAVED is set and broadcast only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The filename may be null here, in which case broadcastError leaves it out of the
        // broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the status value.
     *
     * @param status the current status
     */
    private void setStatus(final PlaylistStatus status) {
        // Every status change updates the field and then writes to preferences, so each call costs
        // one disk write.
        this.status = status;
        saveStatusToPrefs(PREF_KEY_STATUS, this.status);
    }

    /**
     * Store the status value to the preferences file of this class
     *
     * @param key   the key under which to store the item
     * @param value the value of the item
     */
    private void saveStatusToPrefs(final String key,
                                   final PlaylistStatus value) {
        // Get preferences manager.
        final SharedPreferences preferences = this.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        // Save the value to preferences.
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling worker thread, so readStatus sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Read the status of the last PlaylistManager task.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences file or key does not exist, for example before
        // any task has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get preferences manager.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        // Get status value.
        if (
                (preferences != null)
                        &&
                        (preferences.contains(PREF_KEY_STATUS))
                ) {
            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // PlaylistStatus, so renaming constants breaks values already stored.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * This reads the last stored status; setStatus is the only writer, so the value stays until
     * the next task changes it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

    }

    /**
     * Returns true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING or EXPANDING but not for LOADING.
     */
    static boolean isWorking(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------
    // Static intent creator methods.
    //------------------------------------------------

    static Intent createLoadIntent(final Context context,
                                   final String filePath) {
        // An explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept the
        // stored playlist whatever its timestamp.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio459792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //------------------------------------------------
    // Helper methods.
    //------------------------------------------------

    private void broadcastSaved(final String filename) {
        // Sent only from savePlaylist after a successful write, and carries the filename that was
        // used.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        // EXTRA_STATUS is always included, so receivers can tell cancellation from failure;
        // filename and playlist id are added only when they are not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio459792_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio459792_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audio459792_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Audio459792_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
