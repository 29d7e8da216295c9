/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves a playlist, reporting each step through local broadcasts and a status kept
 * in shared preferences. Callers start it with LOAD, EXPAND or SAVE intents, which the worker
 * thread handles in arrival order, while a CANCEL intent is acted on at once in onStartCommand on
 * the main thread. The playlist produced by LOAD or EXPAND is held in a static field, so a later
 * EXPAND or SAVE works on whatever an earlier intent or setCurrentPlaylist left there.
 * AudioService is handed each playlist that loads or expands.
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
 * Audio461339's playlist manager, written in the shape of the other screens' managers (its file was
 * missing), with the member names Audio461339 calls.
 *
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. Fields read from both threads are volatile for that
 * reason.
 */
public class Audio461339_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread;
	 * broadcastError sends its name, so receivers learn why a step failed.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; LOAD checks it after the file is read, EXPAND before expansion
	 * starts.
	 */
	private volatile boolean		cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist			currentPlaylist;
	/**
	 * Kept in fields so the main thread can cancel whatever the worker is running; each load and
	 * each save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager	broadcastManager;

	public static final String		PREFS_NAME					= "com.mivorio.dev704580.app868486.Audio461339.PlaylistManager";

	private static final String		INTENT_PREFIX				= "com.mivorio.dev704580.app868486.Audio461339.PlaylistManager.";
	private static final String		EXTRA_PREFIX				= "com.mivorio.dev704580.app868486.PlaylistManager.extra.";

	private static final String		PREF_STATUS					= "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long		DEFAULT_MAX_AGE_MILLISECS	= 86400000L;

	public static final String		ACTION_LOAD					= INTENT_PREFIX + "action.LOAD";
	public static final String		ACTION_EXPAND				= INTENT_PREFIX + "action.EXPAND";
	public static final String		ACTION_SAVE					= INTENT_PREFIX + "action.SAVE";
	public static final String		ACTION_CANCEL				= INTENT_PREFIX + "action.CANCEL";

	public static final String		BROADCAST_PLAYLIST_LOADED	= INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED	= INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_SAVED	= INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED	= INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_ERROR				= INTENT_PREFIX + "broadcast.ERROR";

	public static final String		EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String		EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String		EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String		EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String		EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";

	public Audio461339_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio461339_PlaylistManager");
	}

	/**
	 * Remember the current playlist in a static variable.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to cancel any time-consuming activities that might be running
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	// This method gets called every time we receive a startService() call
	// (after being created if the service is not already running)
	// Any parameters are forwarded to us in the intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent takes one intent at a time, so a cancel queued
		// behind a long load would only be seen after it. The intent still goes to super and is
		// queued, and onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on a worker thread when an Intent comes in.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		Intent it;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Every status change is written to shared preferences, so other components can read
			// it through getStatus without the service.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// How old the file may be
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// An absent or empty name fails before any loading; EXTRA_FILENAME is left out of the
			// error when the name is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
			// A cancel that arrived while the file was being read wins even when the load itself
			// succeeded.
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Status is STALE, NOT_FOUND or ERROR_LOADING; receivers read it from EXTRA_STATUS.
			if (playlist == null) {
				it = new Intent();
				it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				it.addCategory(Intent.CATEGORY_DEFAULT);
				it.putExtra(EXTRA_STATUS, status.name());
				it.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(it);
				return;
			}

			// The playlist becomes current before the broadcast, so a receiver that calls
			// getCurrentPlaylist sees it.
			if ((playlist != null) && (filename != null)) {
				it = new Intent();
				it.setAction(BROADCAST_PLAYLIST_LOADED);
				it.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				it.putExtra(EXTRA_FILENAME, filename);
				it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(it);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist's id, title and metadata; with none, the
			// error broadcast carries neither a file name nor an id.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Taken now because currentPlaylist is replaced later, so error broadcasts always name
			// the source playlist.
			String playlistId = source.id;
			// Each of these four ids must name a string-array resource; getStringArray throws
			// Resources.NotFoundException for an id it cannot find, such as the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off. A null name passes this test, and savePlaylist then
			// rejects it: status goes to ERROR_SAVING and an error broadcast follows.
			boolean saveAfterExpanding =
				("".equals(filename))?
				false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.author = source.author;
						expander.imageUrl = source.imageUrl;
						expander.description = source.description;
						expander.link = source.link;
						expander.fileName = source.folder;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}

			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Order here: status EXPANDED and AudioService, then the playlist becomes current and
			// is broadcast, then the optional save moves status to SAVING and on to SAVED or
			// ERROR_SAVING.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(playlist);
			}

			if (playlist != null) {
				it = new Intent();
				it.setAction(BROADCAST_PLAYLIST_EXPANDED);
				it.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(it);
			}

			if (playlist != null) {
				// Save the playlist after broadcasting that it has been expanded
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
			// none or the name is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand
			return;
		}
	}

	/**
	 * Returns null on cancel, error, stale or missing file, with the status set to say which; on
	 * cancel it leaves the status at LOADING for onHandleIntent to change.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long fileAge = now - loader.timestamp;
				// A limit of 0 or less turns the check off. With the default limit, a file stamped
				// 90,000,000 ms before now is older than 86,400,000 and so STALE; a stamp in the
				// future gives a negative age, which is also STALE.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Built only after the age check, so a stale file never reaches AudioService.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not return after a successful write ends at ERROR_SAVING below,
		// including a null playlist and a null or empty name.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted so getStatus can read it without the service.
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);	// PREFS_NAME -> privately owned prefs file
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				ed.commit();
			}
		}
	}

	/**
	 * UNKNOWN when no status has been stored; valueOf needs an exact constant name, which is what
	 * saveStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);	// PREFS_NAME -> privately owned prefs file
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
																PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns the age check off, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent it = new Intent(ACTION_LOAD, null, context, Audio461339_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME, filename);
		it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return it;
	}

	private void broadcastSaved(String filename) {
		Intent it = new Intent();
		it.setAction(BROADCAST_PLAYLIST_SAVED);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(it);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction(BROADCAST_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so a receiver can tell a cancel from an error; the file name
		// and id are added only when known.
		it.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			it.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(it);
	}

	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
}
