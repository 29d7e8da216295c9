/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to clients as LocalBroadcastManager broadcasts. A load reads a file
 * through Playlist.PlaylistLoader. An expand builds a playlist from four string-array resources
 * through Playlist.PlaylistExpander. A save writes the playlist held in the static loadedPlaylist
 * field. Each step records a PlaylistStatus both in the volatile status field and in a private
 * SharedPreferences file, so the static readStatus, isBusy, isExpanding and isSavingOrExpanding
 * helpers can check progress from any Context without a service instance. A cancel request is
 * caught in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker is still busy.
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

public class Audio459791_PlaylistManager extends IntentService {
	
	// Actions exposed to clients
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The action constants are private, so clients get only this prefix; createLoadIntent builds a
	 * complete load request.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Broadcast actions exposed to clients
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Extras use a prefix without the audio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

	// Extra replies broadcast to clients
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Extra commands from clients
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String PREF_FILE_PLAYLISTMANAGER = "com.mivorio.dev704580.app868486.Audio459791.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms. This is the age limit used when a load intent carries no
	 * max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or write them on
	 * the main thread while the handlers use them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand when a cancel arrives. The load handler checks it after the read,
	 * and the expand handler checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;


	public Audio459791_PlaylistManager() {
		super("Audio459791_PlaylistManager");
	}
	
	// The in-memory instance
	private static Playlist loadedPlaylist;
	
	/**
	 * loadedPlaylist is static, so it outlives service instances. The loaded and expanded
	 * broadcasts store into it before they are sent, and the expand and save handlers read from
	 * it.
	 */
	static void setLoadedPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Prepare to send some broadcasts
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is written completely; otherwise a load
		// or save still in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) { // Wait until complete
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();		
	}
	
	// Handle cancel command which may come in while intents are being processed
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, before queued
		// intents reach onHandleIntent, so a cancel can interrupt the job that is running now.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
	        	this.stopSelf();
	        } 
		}
		// The cancel intent is still queued by the superclass and later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleLoadAction(intent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				handleExpandAction(intent);
			}
			else if (ACTION_SAVE.equals(action)) {
				handleSaveAction(intent);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand.
			}

		}
	}
	
	private void handleLoadAction(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing extra means the 24-hour default. createLoadIntent passes 0, which loadPlaylist
		// treats as no age limit.
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
		Playlist result = null;
		// A null or empty filename skips loading and reports ERROR_LOADING.
		if ((filename != null) && (!"".equals(filename))) {
			result = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the read returns, so a cancel during the read turns
			// any result into an ERROR broadcast whose EXTRA_STATUS is CANCELLED_LOADING. Because
			// && binds tighter than ||, the expander test applies only when an expander exists.
			if (cancelled || expander != null && expander.isCancelled() || (this.loader != null) && this.loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (result != null) {
					broadcastPlaylistLoaded(filename, result);
				}
				else {
					// The result is null for STALE, NOT_FOUND, ERROR_LOADING or a cancelled read,
					// and loadPlaylist has already set the matching status.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	private void handleExpandAction(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expanding needs a playlist stored by an earlier load or expand. Without one, it reports
		// ERROR_EXPANDING with neither a filename nor an id.
		Playlist loadedPlaylist = Audio459791_PlaylistManager.getLoadedPlaylist();
		if (loadedPlaylist != null) {
			String id = loadedPlaylist.id;
			// Each resource id defaults to 0 when the extra is missing, so the caller must supply
			// all four array ids for getStringArray to find them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A null filename still passes this test, because "".equals(null) is false.
			// savePlaylist then rejects the null name and reports ERROR_SAVING.
			save = save && !"".equals(saveFilename);
			Playlist playlist = null;
			// A cancel that arrived before this request is reported at once, before any resources
			// are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else {
				if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeNames = res.getStringArray(trackTypesResId);
							// Transfer settings from the loaded playlist.
							expander.link = loadedPlaylist.link;
							expander.sourceFormat = loadedPlaylist.sourceFormat;
							expander.sourceEncoding = loadedPlaylist.sourceEncoding;
							expander.sourceOptions = loadedPlaylist.sourceOptions;
							expander.author = loadedPlaylist.author;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.description = loadedPlaylist.description;
							expander.fileName = loadedPlaylist.folder;
							// The new playlist comes from what expand returns. A cancel issued
							// meanwhile is detected just below through isCancelled.
							playlist = expander.expand(filenames, titles, descriptions, trackTypeNames).getPlaylist();
						}
					}
				}
			}
			// Cancellation takes priority: any playlist that was built is discarded and an error
			// is broadcast.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else {
				if (playlist != null) {
					// The order is: status EXPANDED, the AudioService notification, then the
					// broadcast, which also stores the playlist as loadedPlaylist. The optional
					// save comes last and moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(id, playlist);
					if (save) {
						savePlaylist(playlist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}
	
	private void handleSaveAction(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		Playlist loadedPlaylist = Audio459791_PlaylistManager.getLoadedPlaylist();
		// Saves whatever playlist was last stored. A null playlist or filename leads to
		// ERROR_SAVING and an error broadcast.
		savePlaylist(loadedPlaylist, filename);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// The loader is kept in the field so onStartCommand and onDestroy can cancel this read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or invalid read returns null; a cancelled read leaves the status as it was.
				if (loader.isCancelled()) {
				}
				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - loader.timestamp;
					// The age is checked only when maxAgeMillisecs is positive. With the 24-hour
					// default, a file stamped 25 hours earlier gives an age of 90,000,000, which
					// is more than 86,400,000, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh playlist is built and handed to AudioService.
						// handleLoadAction then stores it through the loaded broadcast.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Playlist doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure path ends at ERROR_SAVING and an error broadcast: a null playlist, a null
		// or empty filename, or an IOException from save. Only success returns early.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel request during the write targets this
			// saver. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change is written with commit(), which writes synchronously, so every status step costs
	 * a preferences write on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());				
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio459791_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audio459791_PlaylistManager.readStatus(context);
		// Saving is not counted as busy here; isSavingOrExpanding covers that state.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio459791_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}

	static Intent createLoadIntent(Context appContext, String filename) {
		// The Intent names this class explicitly, so it is delivered to this service.
		Intent result = new Intent(ACTION_LOAD, null, appContext, Audio459791_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);  // Use whatever is in the playlist file
		return result;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the status so clients can tell STALE, NOT_FOUND, ERROR_LOADING and a cancelled read
	 * apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The playlist is stored as loadedPlaylist before sending, so receivers that call
	 * getLoadedPlaylist see it. A null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio459791_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(String id, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio459791_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, which lets receivers tell a cancellation from a
	 * load, expand or save failure. The filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

}
