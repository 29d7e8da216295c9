/*
 * Background service that loads, expands and saves a playlist one request at a time, reporting
 * each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion branch or savePlaylist, and each path ends in one of the broadcast
 * helpers. Every step records a PlaylistStatus through setStatus, which also writes it to shared
 * preferences so the static readStatus and is* helpers can answer from any ContextWrapper. The
 * static currentPlaylist is the shared result: a successful load or expansion replaces it, and
 * ACTION_SAVE writes it out. ACTION_CANCEL is caught early in onStartCommand and stops work in
 * flight through the volatile loader, expander and cancelled flag.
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

public class Audio461340_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461340.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
	/**
	 * setStatus stores each new status name under this single key, so each write replaces the one
	 * before.
	 */
	private static final String STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the staleness limit used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	
	/**
	 * The playlist most recently loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * setStatus writes this on the worker thread and onDestroy reads it on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader is replaced on each load or save, and the expander on each expansion;
	 * onStartCommand and onDestroy cancel whichever is current from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL; the load and expand paths check it after their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio461340_PlaylistManager() {
		super("Audio461340_PlaylistManager");
	}
	
	/**
	 * The broadcast helpers call this just before sending, so receivers that call
	 * getCurrentPlaylist see the new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio461340_PlaylistManager.currentPlaylist = playlist;			
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so stopping the service does not cut
		// a save short.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading if the service stops
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader
					.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expanding if the service stops
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander
				.isRunning())) {
			playlistExpander.cancel();			
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request. The cancel intent is still passed
		// on and later reaches the empty branch there.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_ONE_DAY_MILLISECS);
				// A missing or empty filename skips loading and reports ERROR_LOADING with no
				// playlist id.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The load counts only if neither the flag, the loader nor the expander
					// reports a cancel; otherwise any playlist read is dropped and
					// CANCELLED_LOADING is broadcast.
					if (!cancelled && (playlistLoader == null || !playlistLoader
							.isCancelled()) && (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist; with none set, the final else
				// reports ERROR_EXPANDING with no id.
				Playlist original = getCurrentPlaylist();
				final String origPlaylistId = (original != null ? original.id
						: null);
				if (original != null) {
					// Each of the four IDs must name a string-array resource; 0, the default for a
					// missing extra, names none.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// True when the flag is set and filename is not the empty string. A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										original.id, original.title);
								// Copy the original playlist so that it doesn't
								// get
								// replaced by an expanded copy until we've got
								// it
								// fully expanded
								if (playlistExpander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									playlistExpander.title = original.title;
									playlistExpander.trackTypes = original.trackTypes;
									playlistExpander.description = original.description;
									playlistExpander.files = original.files;
									playlistExpander.author = original.author;
									playlistExpander.imageUrl = original.imageUrl;
									playlistExpander.link = original.link;
									playlistExpander.fileName = original.folder;
									playlist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// A cancel that arrived during expand discards the result; origPlaylistId was
					// captured beforehand, so the error still names the playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This gets the expanded playlist, and is called before
						// broadcastPlaylistExpanded makes it the current playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);							
						}
						// The save runs only after the expanded playlist has been broadcast and
						// made current.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this request is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If it was
	 * cancelled, the status is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is read before load, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of 0 or less turns the check off. A negative age counts as stale.
					// With maxAge 86,400,000 and timestamp 25 hours before now, age is 90,000,000,
					// so the playlist is stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The playlist has gone stale
						result = null;
						setStatus(PlaylistStatus.STALE);						
					} else {
						// AudioService is told about the fresh playlist before onHandleIntent
						// broadcasts it and makes it current.
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the playlist is
	 * wrapped in a new loader, which becomes the one cancel and onDestroy act on, and is written
	 * under filename; the method broadcasts SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(toSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Routing every change through here keeps the field and the preference in step. commit writes
	 * synchronously, and every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusToPrefs(STATUS_KEY, status);
	}

	private void writeStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; stored values come from writeStatusToPrefs as
	 * status.name(), and valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status, so it works from a component
	 * that holds no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		final PlaylistStatus status = readStatus(cw);
		if (status != null) {
			if (status == PlaylistStatus.EXPANDING) {
				result = true;
			}
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		final PlaylistStatus status = readStatus(cw);
		if (status != null) {
			if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
				result = true;
			}
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		final PlaylistStatus status = readStatus(cw);
		if (status != null) {
			if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null,
				context, Audio461340_PlaylistManager.class);	
		result.putExtra(EXTRA_FILENAME, filename);	
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * The broadcast carries only the filename and id, not the playlist; receivers fetch it with
	 * getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Carries the status set during loading, such as STALE, NOT_FOUND or ERROR_LOADING, so
	 * receivers can tell why nothing loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The expand paths pass only a playlist id and the load and save paths only a filename; absent
	 * values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every ACTION_* and BROADCAST_* string starts with this prefix; the extras use EXTRA_PREFIX
	 * instead.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
