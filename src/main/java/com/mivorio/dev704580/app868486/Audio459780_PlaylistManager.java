/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents
 * with EXTRA_* values, and onHandleIntent runs them one at a time. ACTION_CANCEL is caught
 * earlier, in onStartCommand on the main thread, so it can flag work that is already running. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so one of them needs an earlier successful LOAD. Each setStatus call also writes the status to
 * SharedPreferences, where readStatus and the is* helpers poll it.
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

public class Audio459780_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets action and broadcast names be built by plain concatenation; the
	 * EXTRA_* keys below use their own literal prefix instead.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.";
	
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/**
	 * Prefs file name is ACTION_BASE minus its trailing dot, e.g.
	 * "...Audio459780.PlaylistManager." becomes "...Audio459780.PlaylistManager"; saveStatus and
	 * the static readStatus both use it, so they always share one file.
	 */
	private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
	
	// PLAYLIST ACTIONS
	// --------------------------------------------------------------------
	
	// CANCEL
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// LOAD
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	
	// EXPAND
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	
	// SAVE
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	
	// PLAYLIST BROADCASTS
	// --------------------------------------------------------------------
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	
	// EXTRA DATA KEYS
	// --------------------------------------------------------------------
	public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	

	/**
	 * Assigned in onCreate, so it is null until the service is created; every broadcast helper
	 * depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread replaces loader and builder while onStartCommand and
	 * onDestroy read or cancel them on the main thread; loadPlaylist and savePlaylist each install
	 * a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander builder = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so any LOAD or EXPAND still queued in this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	// PLAYLIST
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Latest status of this instance, starting at UNKNOWN; error and not-loaded broadcasts send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio459780_PlaylistManager() {
		super("Audio459780_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A running loader is marked cancelled unless the status is SAVING, so a save in progress
		// is left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING 
			&& loader != null 
			&& (loader.isLoading() || loader.isSaving())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		if (builder != null 
			&& (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that
	 * onHandleIntent is still doing; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) builder.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again if they are still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		// Default age limit of one day: 24*3600*1000 = 86,400,000 ms, used when a LOAD intent has
		// no EXTRA_MAX_AGE_MILLISECS.
		long maxAgeMillis = 24*3600*1000;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				
				// A null or empty filename ends the load with ERROR_LOADING; with a null filename
				// the error broadcast has no EXTRA_FILENAME.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is discarded and reported as CANCELLED_LOADING.
				if (cancelled
					|| (loader != null && loader.isCancelled()) 
					|| (builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null){
					if (playlist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// COMMENT THIS IF YOU WANT A FRESH COPY EACH TIME
						Audio459780_PlaylistManager.setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						if (playlist != null) {
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The playlist is null without cancellation; EXTRA_STATUS gives the reason set
					// by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				String playlistId = null;
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist the last successful LOAD or EXPAND stored;
				// with none, it fails at once with ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Save current playlist ID
				playlistId = playlistToExpand.id;

				// A missing resource extra gives ID 0, which getStringArray cannot resolve, so
				// callers must pass all four array resource IDs.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				
				// A null filename passes this test, and savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist playlistToSave = null;
				Playlist expandedPlaylist = null;
				
				Resources resources;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if ((resources = this.getResources()) != null) {

					// The expander starts from the source playlist's id and title, then copies its
					// remaining defaults so expanded tracks can fall back on them.
					builder = new Playlist.PlaylistExpander(playlistToExpand.id, 
												   		 playlistToExpand.title);

					if (builder != null) {
						
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						
						// Initialize expanded playlist with current playlist's
						// defaults for missing fields
						final Playlist currentPlaylist = playlistToExpand;
						builder.defaultFile = currentPlaylist.defaultFile;
						builder.description = currentPlaylist.description;
						builder.title = currentPlaylist.title;
						builder.defaultTrackType = currentPlaylist.defaultTrackType;
						builder.author = currentPlaylist.author;
						builder.imageUrl = currentPlaylist.imageUrl;
						builder.link = currentPlaylist.link;
						builder.fileName = currentPlaylist.folder;
						
						// Compile the list of tracks
						expandedPlaylist = builder.expand(files, titles, 
								   			descriptions, trackTypes).getPlaylist(
								   					);
					}
				}
				
				// builder can be cancelled from onStartCommand or onDestroy while expand and
				// getPlaylist run.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null) {
					// The EXPANDED status and broadcast are sent before any save, so receivers see
					// the expansion even if the save later fails.
					playlistToSave = expandedPlaylist;
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// COMMENT THIS IF YOU WANT A FRESH COPY EACH TIME
						Audio459780_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving reuses savePlaylist, which sends its own SAVED or ERROR broadcast
					// after the EXPANDED one.
					if (saveAfterExpanding) {
						savePlaylist(playlistToSave, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {

				// SAVING is set before savePlaylist so isSavingOrExpanding reports it at once, and
				// so onDestroy leaves the new loader running.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				Playlist playlistToSave = currentPlaylist;
				
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Stores a fresh loader in the field so cancels can reach it, loads the file, and accepts it
	 * only if it is young enough. Age is now minus loader.timestamp, and now is taken before the
	 * load. A maxAgeMillis of 0 or less skips the check. With a one-day limit, a file stamped
	 * 90,000,000 ms ago is STALE and null is returned; a timestamp later than now gives a negative
	 * age, which is also STALE. A cancel without an error leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist list = null;
		long now = 0;
		long fileAgeMillis = 0;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				 now = System.currentTimeMillis();
				 loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// loading was cancelled or failed
					list = null;
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					fileAgeMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0 
							|| ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
						list = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is notified only when a fresh playlist is built, not
						// on stale, missing or failed loads.
						AudioService.onPlaylistLoaded(list);
						
						}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return list;
	}
	
	/**
	 * Writes the playlist through a new loader that wraps it; success sets SAVED, sends
	 * BROADCAST_PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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
	
	// Automatically saves to shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		// commit writes synchronously, so the stored status is current before the worker thread
		// goes on to its next step.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putString(key, status.name());
					e.commit();;
				}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		
		// UNKNOWN is returned when no status has been stored yet, such as before the first
		// setStatus call.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {

		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {

		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {

		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * A max age of 0 makes loadPlaylist skip its freshness check, so any saved file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio459780_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No maximum age
	
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status goes with every error broadcast so receivers can tell failure from
	 * cancellation; filename and playlist id are added only when not null.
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
		broadcastManager.sendBroadcast(intent);
	}
	
	
}
