/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code can read or replace. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can
 * query progress through getStatus without binding to the service. Results leave as local
 * broadcasts that carry the filename, the playlist id or the status name. Cancel intents are
 * caught in onStartCommand on the main thread, so they flag the running loader or expander instead
 * of waiting in the queue. EXPAND works on whatever playlist a load or setLoadedPlaylist left, and
 * can chain straight into a save.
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

public class Audio459400_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.";
    /**
     * Name of the preferences file whose "STATUS" key setStatus writes and getStatus reads.
     */
    private static final String PREF_NAME = "com.mivorio.dev704580.app868486.Audio459400.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast Intents
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Shared by every instance of the service and kept after onDestroy while the process lives; a
	 * load or expand replaces it only on success.
	 */
	private static Playlist loadedPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so the main thread can set its state to
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and not reset for the rest of this instance's life; LOAD checks it
     * after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled = false;

    public Audio459400_PlaylistManager() {
        super("Audio459400_PlaylistManager");
    }

    /**
     * Lets other code in the package supply the playlist that a later EXPAND or SAVE request will
     * use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left unflagged while the status is SAVING; otherwise any load or save still
        // in progress, and any pending or running expansion, is flagged when the service goes
        // away.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would see the cancel only after the current job ended. The intent is
        // still passed to super and queued, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day; createLoadIntent passes 0, which turns the age
            // check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            // An empty or missing name ends the request with ERROR_LOADING; a null filename is
            // left out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading, so a playlist loaded before the cancel took effect is dropped
            // and loadedPlaylist keeps its old value.
            if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast goes out, so receivers that call getLoadedPlaylist
                    // see the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setLoadedPlaylist call from another thread cannot
            // change which playlist is expanded midway.
            final Playlist current = loadedPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String nameSpace = current.id;
            // All four ids must name string arrays; a missing extra gives 0, and getStringArray(0)
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test: with the flag true, savePlaylist(playlist, null)
            // is called, rejects the name and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nameSpace);
                return;
            } else if (current != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the id and title here and the other metadata below;
                    // current.folder goes into its fileName.
                    playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.author = current.author;
                        playlistExpander.imageUrl = current.imageUrl;
                        playlistExpander.album = current.album;
                        playlistExpander.genre = current.genre;
                        playlistExpander.description = current.description;
                        playlistExpander.link = current.link;
                        playlistExpander.fileName = current.folder;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // Cancellation is checked before success, so an expansion cancelled after producing a
            // playlist still reports CANCELLED_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nameSpace);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, before loadedPlaylist is replaced below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, nameSpace);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever loadedPlaylist holds; a null playlist or an empty name ends in
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load completed without error or cancellation and the file
     * is fresh enough; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load without an error leaves the status at LOADING. Example: maxAge 86,400,000
     * (one day) and a timestamp two days old give an age of 172,800,000, which is greater, so the
     * status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long age = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale;
                    // maxAge 0 or below skips the check.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Wraps the playlist in a new loader stored in playlistFile, so a cancel can reach the save.
     * Bad arguments and IOException both fall through to ERROR_SAVING and an error broadcast with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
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

    /**
     * commit writes the preference synchronously, so once this returns getStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPref("STATUS", value);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored value outlives the service, so it
     * reports the last step reached even when no instance is running. valueOf throws
     * IllegalArgumentException if the stored name is not a current constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from preferences, like the other two checks, so it does not need a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.LOADING
                || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.SAVING
                || theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service, ready to pass to startService; any saved
     * playlist is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio459400_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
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
     * Sends the status field as it stands, so each caller sets the status first; a null filename
     * or namespace is left out of the intent.
     */
    private void broadcastError(String filename, String namespace) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (namespace != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, namespace);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
