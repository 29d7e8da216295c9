/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * also writes it to shared preferences, so readStatus and its helpers can read it without a
 * running instance. The static currentPlaylist is shared state: the loaded and expanded broadcasts
 * set it, and the expand and save actions read it. Cancel requests skip the worker queue and act
 * in onStartCommand by flagging the service and cancelling the active loader or expander, whose
 * state the worker checks after each step.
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

public class Audio461692_PlaylistManager extends IntentService {

	/**
	 * Assigned in the static block below; the action and broadcast constants further down read it,
	 * which works only because static initializers run in textual order.
	 */
	private static final String ACTION_PREFIX;
	private static final String PREFS_NAME;
	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile; its name also travels in the status extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is visible to other callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the most recent loader, replaced by both loadPlaylist and savePlaylist, so cancel and
	 * onDestroy act on whichever operation ran last.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	static {
	    ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.";
	    PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461692.PlaylistManager";
	}    

	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String STATUS_PREF = "STATUS";



	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio461692_PlaylistManager() {
		super("Audio461692_PlaylistManager");
	}

	/**
	 * Sets the current playlist
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
    	Audio461692_PlaylistManager.currentPlaylist = playlist;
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
		// While a save is in progress, the loader is left to finish; otherwise a loader that is
		// still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isLoading() || store.isSaving()) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread as each intent
		// arrives, whereas onHandleIntent runs queued intents one after another and would only see
		// the cancel after the running job ended.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled  = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms; createLoadIntent always sends 0, which loadPlaylist
			// treats as no age limit.
			final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // Default = 24 hours
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Cancellation from any source wins over the load result, so a playlist that finished
			// loading is still reported as CANCELLED_LOADING.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					broadcastNotLoaded(filename);
				}
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so later changes to the static field do not affect this
			// expansion.
			final Playlist incompletePlaylist = currentPlaylist;
			if (incompletePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = incompletePlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a filename other than empty; savePlaylist also
			// rejects a null or empty name by reporting ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (incompletePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so a cancel intent or onDestroy can stop it while expand
					// runs.
					expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = incompletePlaylist.description;
						expander.imageUrl = incompletePlaylist.imageUrl;
						expander.author = incompletePlaylist.author;
						expander.link = incompletePlaylist.link;
						// The source playlist's folder is what the expander receives as its
						// fileName.
						expander.fileName = incompletePlaylist.folder;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			// A cancelled expander is reported as cancelled even if expand returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
            	// AudioService gets the expanded playlist before broadcastExpanded makes it
            	// current.
            	AudioService.onPlaylistExpanded(expandedPlaylist);
            	if (expandedPlaylist != null) broadcastExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					// Runs after the expanded broadcast, so status moves EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// This is actually handled in onStartCommand()			
		}

	}

	/**
	 * Loads a named playlist file, and returns the Playlist object that was loaded
	 * @param filename
	 * @return playlist if successful, null otherwise
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)  {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled() || store.hasError())) {
					final long age = now - store.timestamp;
					// With maxAgeMS 0 any age is accepted; with the 24-hour default and a
					// timestamp 25 hours old, age is 90,000,000 ms, above 86,400,000, so status
					// becomes STALE and null is returned. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before the caller's loaded
						// broadcast makes it current.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status. Every failure returns null, and the caller
				// then broadcasts NOT_LOADED carrying this status. A cancelled loader leaves the
				// status at LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Reached for every IOException except FileNotFoundException, which is a subclass
				// and is caught first above.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a named playlist to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces store, which is why onDestroy leaves it
			// alone while status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the ERROR_SAVING tail, which every failed check or
				// exception falls through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current playlist manager status and saves it in the shared preferences
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS_PREF, status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus value) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status saved in the shared preferences
	 * @param context
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(STATUS_PREF)) {
			String statusString = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			// Maps the stored name back to the enum; names come from putStatusPreference.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the correct intent to initiate loading a playlist
	 * @param filename
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so a load started through this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the playlist named
			// by the broadcast.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries why nothing was loaded, such as NOT_FOUND, STALE or ERROR_LOADING, as left by
		// loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must allow either to be
		// absent.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Lets other classes build names that share this service's action prefix.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
