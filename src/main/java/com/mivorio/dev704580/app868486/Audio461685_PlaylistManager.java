/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. A process-wide
 * static playlist is the hand-off point: a successful load or expansion replaces it, and expand
 * and save read it as their input. Each step records a status both in a volatile field and in
 * shared preferences, so the static helpers can query progress from any context and the error
 * broadcasts can carry it. A CANCEL intent is intercepted in onStartCommand on the main thread; it
 * flags the loader, the expander and the service so the running request can see it and report a
 * cancelled status.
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

public class Audio461685_PlaylistManager extends IntentService {
	
	public Audio461685_PlaylistManager() {
		super("Audio461685_PlaylistManager");
	}

	/**
	 * Process-wide, not per instance: it outlives the service, is replaced by a successful load or
	 * expansion, and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load and save, so cancellation from onStartCommand or onDestroy reaches
	 * only the most recent loader; volatile because those run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class; onHandleIntent checks it
	 * after a load and before an expansion.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Holds the last value written by setStatus; broadcastError and broadcastNotLoaded copy its
	 * name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so destroying the service does not
		// flag the save as cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cleanup on destroy
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander !=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs at once on the main thread, while
			// IntentService would queue the intent behind the request now running in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on to IntentService to be queued;
		// onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long maxAgeMillis =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				// A null or empty name is reported as ERROR_LOADING without any load attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation beats the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING, although loadPlaylist has already passed it
					// to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result carries the status loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, in the not-loaded broadcast.
						if (playlist != null) {
							// Must come before broadcastLoaded, which reads the playlist back from
							// the static field to get its id.
							setCurrentPlaylist(playlist);
							broadcastLoaded(filename);
						} else
							broadcastNotLoaded(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the current playlist, so a load or an earlier expansion must
				// have set it first.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					final String filename;
					final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					boolean canSaveAfter;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
					// than the empty string; a null filename passes this check, but savePlaylist
					// then rejects it and reports ERROR_SAVING.
					canSaveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrives before expansion starts stops the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander gets the source id and title in its constructor; the
							// other metadata is copied field by field below, with the source
							// folder going into fileName.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.filesUrl = sourcePlaylist.filesUrl;
								expander.descriptionsUrl = sourcePlaylist.descriptionsUrl;
								expander.titlesUrl = sourcePlaylist.titlesUrl;
								expander.trackTypesUrl = sourcePlaylist.trackTypesUrl;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.link = sourcePlaylist.link;
								expander.fileName = sourcePlaylist.folder;
								
								// The four arrays come from the resource ids in the intent; the
								// result is read straight away on this worker thread.
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is not broadcast or
					// saved even if getPlaylist() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. broadcastExpanded then makes it
						// current.
						AudioService.onPlaylistExpanded(playlist);
					
						broadcastExpanded(playlist);
					
						// The save runs after the expanded broadcast, so listeners receive
						// EXPANDED before SAVED or a save error.
						if (canSaveAfter)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. Status
	 * is set on every path except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before the load, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long ageMillis = now - loader.timestamp;
					// A max age of 0 or less accepts any age; otherwise the age must lie in
					// 0..maxAgeMillis. With a one-day limit, a timestamp 3,600,000 ms old is
					// FRESH, one 90,000,000 ms old is STALE, and a timestamp later than now gives
					// a negative age and is STALE.
					if (maxAgeMillis<=0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent checks
						// for cancellation or makes the playlist current.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException  e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader lets a CANCEL intent reach this save through the loader
			// field.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Success returns here; every failure, bad arguments included, falls through to
				// the error status and broadcast below.
				return;
			} catch (IOException e) {
// Exception will fall through to the 'error' statements below the if block
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisted so readStatus and the static helpers can report progress from other
		// components; commit writes synchronously, so the value is stored before the next step
		// runs.
		persistStatus(KEY_STATUS, status);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor !=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Without a stored key the result stays UNKNOWN; a stored string that names no constant
		// makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Helper method to create an intent for Loading a Playlist from a given filename.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461685_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
		return intent;
	}
	
	
	private void broadcastSaved(final String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before broadcasting; filename and
		// playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast goes out, so a receiver calling getCurrentPlaylist sees the
			// expanded playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastLoaded(final String filename) {
		Playlist playlist = getCurrentPlaylist();
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Called when a load request could not produce a Playlist.
	 */
	private void broadcastNotLoaded(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * 24 × 60 × 60 × 1000 ms, the default age limit for LOAD intents that carry no maximum.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app868486.Audio461685.PlaylistManager."; 
	}
	
	/**
	 * Declared before the constants built from it, so static initialisation, which runs in textual
	 * order, sees a non-null prefix.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev704580.app868486.Audio461685.PlaylistManager";
	
	/**
	 * The single preference key; each status write overwrites the previous value.
	 */
	static final String KEY_STATUS = "STATUS";

}
