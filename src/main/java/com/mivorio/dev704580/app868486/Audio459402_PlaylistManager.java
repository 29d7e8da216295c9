/*
 * Runs playlist jobs one intent at a time on a background worker: loading a named playlist file
 * with a freshness check, expanding the current playlist from string-array resources, and saving a
 * playlist to a file. Results reach the rest of the app through local broadcasts whose actions
 * start with BROADCAST_PREFIX, through the static currentPlaylist, and through AudioService calls
 * after a load or an expand. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static getStatus helpers can read progress from any context.
 * A cancel intent is handled in onStartCommand on the main thread, so it can flag the loader and
 * expander that the worker is using.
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
 * As an IntentService, onHandleIntent runs on one worker thread and intents queue behind each
 * other; the volatile fields let onStartCommand and onDestroy, on the main thread, see and flag
 * the worker's current loader and expander.
 */
public class Audio459402_PlaylistManager extends IntentService
{
    /**
     * Ends with a dot; saveStatus and getStatus drop that last character to name the preferences
     * file, so both must keep deriving the name the same way.
     */
    private static final String PREFIX = "com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The extra keys are written out in full and not built from PREFIX, so they differ from the
     * action strings; senders and receivers must use these constants.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";

    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    public static final int DEFAULT_STALE_LIMIT_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static so it outlives each service instance; set after a successful load or expand, read by
     * the expand and save actions, and reachable from other classes through the accessors below.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written to preferences; error broadcasts copy it into EXTRA_STATUS,
     * and onDestroy reads it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and every save; volatile so the main thread sees the instance the
     * worker is using when it marks it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset in this instance; the worker checks it after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio459402_PlaylistManager() {

        // The name labels the worker thread that IntentService creates.
        super("Audio459402_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be ready before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop the loader so it doesn't keep running in the background after
        // the intent service is destroyed.

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // Not done while status is SAVING, so a save under way is left alone; otherwise the
            // loader's state is set straight to CANCELLED.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop the expander so it doesn't keep running in the background after
        // the intent service is destroyed.

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent; the cancel intent is still passed to super and later
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; the load, expand and save branches each end by broadcasting a
     * success intent or an ERROR intent that carries the status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Recorded before the file name is checked, so isLoadingOrExpanding reports true
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Intents from createLoadIntent pass 0, which turns off the staleness check;
                // senders that leave the extra out get the one-day default.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALE_LIMIT_MILLISECS);

                // A missing or empty name fails at once with ERROR_LOADING; a null name also
                // leaves EXTRA_FILENAME off the error broadcast.
                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {

                    // The user may cancel while the playlist is loading; a
                    // cancelled load is reported as an error instead of
                    // being broadcast as loaded.

                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    }
                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null)
                        {
                            // Tell activities that a playlist loaded.

                            Intent playlistBroadcastIntent = new Intent();

                            playlistBroadcastIntent.setAction(
                                    BROADCAST_PREFIX + "PLAYLIST_LOADED");

                            playlistBroadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;

                            playlistBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            playlistBroadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        }
                    }
                    else {

                        // Tell activities that the playlist could not be loaded.

                        Intent playlistBroadcastIntent = new Intent();

                        playlistBroadcastIntent.setAction(
                                BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");

                        playlistBroadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // This carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        playlistBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(playlistBroadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the rest of the branch works on one playlist even if
                // the static field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                // If there is no source playlist, we can't expand anything.

                if (sourcePlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Sent with neither a file name nor a playlist id, since there is no playlist
                    // to name.
                    broadcastError(null, null);
                } else {

                    final String sourceId = sourcePlaylist.id;

                    Playlist expandedPlaylist = null;

                    // All four resource ids must be supplied; a missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty name turns saving off; a null name leaves the flag as sent, and
                    // savePlaylist then rejects the null and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(fileName)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The source id tells receivers which expansion ended.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist == null) {

                        // If there is no source playlist, we cannot expand.

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else {

                        Resources res = getResources();

                        if (res != null) {

                            // Stored in the field before expanding, so a cancel arriving on the
                            // main thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {

                                String filenames[] = res.getStringArray(filesResId);

                                String descs[] = res.getStringArray(descsResId);

                                String titles[] = res.getStringArray(titlesResId);

                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.copyright = sourcePlaylist.copyright;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;
                                expander.fileName = sourcePlaylist.folder;

                                // Runs synchronously on this worker thread; whether getPlaylist
                                // returns null decides between success and ERROR_EXPANDING below.
                                expandedPlaylist = expander.expand(filenames, titles, descs, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service that a playlist has been expanded.

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify activities that a playlist was expanded.

                        if (expandedPlaylist != null)
                        {
                            Intent playlistBroadcastIntent = new Intent();

                            playlistBroadcastIntent.setAction(
                                        BROADCAST_PREFIX + "PLAYLIST_EXPANDED");

                            playlistBroadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            // Unlike PLAYLIST_LOADED, this carries no file name, only the new
                            // playlist's id.
                            playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        }

                        // Now do the saving.

                        if (saveAfterExpanding) {

                            // Runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR, while the status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {

                        // Reached when getResources returned null or the expander gave back no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws an
     * IOException. The status names the reason, except after a cancel, which leaves it LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

        Playlist loadedPlaylist = null;

        // Stored in the field so a cancel intent can mark this load cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before load, so time spent loading does not count toward the file's age.
                long currentMilliseconds = System.currentTimeMillis();

                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasError())
                {
                    if (loader.hasError())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {

                    long lastModifiedMilliseconds = loader.timestamp;

                    long elapsedSinceMilliseconds =
                            currentMilliseconds - lastModifiedMilliseconds;

                    // A maximum age of zero or less means the playlist
                    // never goes stale.

                    boolean stale = false;

                    if (maxAgeMilliseconds > 0) {

                        // With a max age of 86,400,000 and a timestamp 90,000,000 ms before the
                        // start, elapsed exceeds the limit and the file is stale; a timestamp
                        // later than the start gives a negative elapsed and is stale too.
                        if (elapsedSinceMilliseconds < 0 ||
                                elapsedSinceMilliseconds > maxAgeMilliseconds)
                        {
                            stale = true;
                        }

                    }

                    if (stale) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Only a fresh load builds a Playlist; a stale one returns null with
                        // status STALE, which the caller reports as PLAYLIST_NOT_LOADED.
                        loadedPlaylist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notify the service that a playlist has been loaded.

                        AudioService.onPlaylistLoaded(loadedPlaylist);

                    }
                }
            }
            catch (FileNotFoundException e) {

                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader stored in the field, so a cancel intent can reach it;
     * every path ends in one broadcast, PLAYLIST_SAVED on success or ERROR with status
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(fileName);

                    // Returning here keeps the error broadcast below for the rejected-input and
                    // IOException paths only.
                    return;
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {

        // The field is written first, so a broadcast built after this call carries the new status.
        this.status = playlistStatus;

        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {

        SharedPreferences prefs = getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1),
                MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before the
                // worker's next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the file saveStatus writes; with nothing stored it returns UNKNOWN, and a stored name
     * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException. The
     * value stays after the service stops, so this reports the last status written, not whether
     * work is running.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio459402_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so loads started this way
        // accept any saved timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Reads status from the field, so callers set it first; the file name and playlist id extras
     * are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistIdBeingExpanded)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistIdBeingExpanded != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdBeingExpanded);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Receivers can build filter actions from it, such as getPrefix() + "broadcast.ERROR".
     */
    public static String getPrefix() {

        return PREFIX;
    }
}
