/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist that later expand and save requests read. Each
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so readStatus
 * and the is... helpers can report progress to other components without binding to the service.
 * Outcomes go out as local broadcasts carrying the file name, playlist id or status name. A cancel
 * action is acted on in onStartCommand on the main thread, where it flags the running loader and
 * expander so that the current request ends as cancelled.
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
 * onHandleIntent runs on the worker thread, while onStartCommand and onDestroy run on the main
 * thread, so the fields touched from both (status, fileLoader, expander, cancelled) are volatile.
 */
public class Audio461329_PlaylistManager extends IntentService  {

    /**
     * Key under which the status name is stored in the PREFERENCES_NAME preferences; readStatus
     * reads the same key.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Starts as UNKNOWN for each new service instance, while the persisted copy outlives the
     * instance and keeps the older value until setStatus runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by every instance and by callers of the accessors; it is set after a
     * successful load or expand and read by the expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    /**
     * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled by writing
     * its state directly.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Created for each expand request and left in place afterwards; both the load and expand paths
     * check it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel action and never cleared, so any later LOAD or EXPAND handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio461329_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio461329_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Broadcasts stay within this app's process; onCreate runs before any onHandleIntent call,
        // so the manager is always set when a result is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; otherwise an active load or save is.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isLoading() || fileLoader.isSaving()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Only a pending or running expander is cancelled; a finished one is left as is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here rather than in the queue because the worker thread may still be
        // busy with the request being cancelled; the intent is still passed to super below, and
        // onHandleIntent ignores it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        
        // IntentService's default result does not ask for the intent to be redelivered if the
        // process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to MAX_AGE_MILLISECS_DEFAULT when the extra is absent;
                // createLoadIntent passes 0, which turns off the staleness check in loadPlaylist.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
                    
                    // Cancellation wins over the result: even a playlist that loaded is dropped if
                    // any cancel flag is set.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist tells receivers why nothing loaded:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        doneIntent.putExtra(EXTRA_STATUS, status.name());
                        doneIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(doneIntent);
                    } else if (playlist != null) {
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        outputIntent.putExtra(EXTRA_FILENAME, fileName);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Taken as a local snapshot so the whole expand works on one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    
                    final String oldPlaylistId = oldPlaylist.id;
                    
                    // Each of the four array ids defaults to 0 when absent, and 0 is not a valid
                    // resource id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving whatever the flag says, but a null one
                    // (extra absent) does not, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(saveFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A prior cancel ends the request before any work, and the return skips the
                    // result checks below.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and title and copies
                            // its author, image, description and link, so the expanded playlist
                            // keeps them; its fileName is taken from the old folder.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                expander.fileName = oldPlaylist.folder;
                                
                                // getPlaylist on the result of expand gives the new playlist; a
                                // null result leads to ERROR_EXPANDING below.
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypeStrings).getPlaylist();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled during the run is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            final Intent outputIntent = new Intent();
                            outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outputIntent);
                        }
                        
                        // The save runs after the expanded broadcast is sent, so receivers get
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current, which may be null; savePlaylist reports a
                // null playlist or a missing name as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the playlist only when the file loaded without a cancel or error and is fresh
     * enough. Every other case returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand and onDestroy can cancel it.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
                    final long age = now - fileLoader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise, with the default of
                    // 86,400,000 ms (one day), a file 90,000,000 ms old is STALE, and so is one
                    // whose timestamp lies in the future (negative age).
                    if (maxAgeInMilliseconds > 0
                            && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reports SAVED and a saved broadcast only when the save succeeds; a null playlist, a null or
     * empty name, or an IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving; onDestroy leaves it alone because the status is
            // SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // The return skips the error reporting that follows the try.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Sets the field first and then persists the value, so both the service and readStatus callers
     * see each step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }
    
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, unlike apply.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted status, not a live instance, so it works when no service is running; it
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Like the two helpers below, this goes through readStatus, so it reflects the last setStatus
     * call made by any instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit LOAD intent whose max age of 0 makes loadPlaylist accept a file of any
     * age, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio461329_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    // ********************************************************************
    // INTENT PROPERTIES
    // ********************************************************************
    
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.";
    /**
     * Broadcast actions add "broadcast." to the shared prefix, which keeps them apart from the
     * request actions the service handles.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
    /**
     * Preferences file that holds the persisted status; persistStatus and readStatus must use the
     * same name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev704580.app868486.Audio461329.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
    
    /**
     * Exposes the prefix shared by every request and broadcast action defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
