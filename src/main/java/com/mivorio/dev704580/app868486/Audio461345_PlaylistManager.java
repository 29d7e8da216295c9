/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work by the intent's action. CANCEL is handled at once in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader or expander for the worker to notice. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so readStatus and
 * the is* helpers can report progress without a service instance. Results go out as local
 * broadcasts carrying the status, filename or playlist id. The static currentPlaylist links the
 * actions: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE work on whatever it holds.
 */
package com.mivorio.dev704580.app868486;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461345_PlaylistManager extends android.app.IntentService {
	
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio461345_PlaylistManager() {
		super("Audio461345_PlaylistManager");
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Matches the start of the action and broadcast names but not of the extra keys, which lack
	 * the "Audio461345." segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.";
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because onCreate always runs before onHandleIntent, so every broadcast
		// below has a manager.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop loader
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && (loader.isLoading() || loader.isSaving())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		// stop expander
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while a LOAD or
		// EXPAND is still running; the CANCEL intent is still passed to super, and onHandleIntent
		// later ignores it.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class clears the flag, so it holds for this instance;
				// onHandleIntent tests it after a load and before an expansion.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86400000 ms, that is 24 hours; 0 or a
				// negative value turns off the staleness test in loadPlaylist.
				long maxAgeInMilliSecs = intent.getLongExtra(
					"com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				
				// When filename is null the error broadcast carries no FILENAME extra, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename)) {
					// Nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					// Get the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				
					// Check for cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					
					} else if (playlist == null) {
						// Send broadcast describing why playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why from the status that loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
						localBroadcast.sendBroadcast(broadcastIntent);
						
					} else if (playlist != null) {
						// Notify that the playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND can only use the playlist that an earlier LOAD or setCurrentPlaylist left
				// in the static field.
				Playlist expanding = currentPlaylist;
				
				if (expanding == null) {
					// Cannot expand a null playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				
				} else {
					String id = expanding.id;
					
					// Resource ids of the arrays describing the tracks to add
					int filesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
					// An empty filename rules out saving; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : 
						intent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Expand the playlist using the resource arrays
					Playlist expanded = null;
					
					// Only a CANCEL that arrived before this point stops here; a later one calls
					// expander.cancel and is tested through expander.isCancelled below.
					if (cancelled) {
						// Check for cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
						
					} else {
						Resources resources = getResources();
						
						if (resources != null) {
							// The expander starts from the current playlist's tracks and metadata,
							// and expand receives the four resource arrays.
							expander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
						
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] types = resources.getStringArray(trackTypesResId);
				
								expander.files = expanding.files;
								expander.titles = expanding.titles;
								expander.descriptions = expanding.descriptions;
								expander.types = expanding.trackTypes;
								expander.author = expanding.author;
								expander.imageUrl = expanding.imageUrl;
								expander.description = expanding.description;
								expander.link = expanding.link;
								expander.fileName = expanding.folder;
								
								expanded = expander.expand(
									files, 
									titles, 
									descriptions, 
									types
								).getPlaylist();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						// Check for cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					
					} else if (expanded != null) {
						// Notify state of expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the service that the playlist has been expanded
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							// Notify activities that the expanded playlist is ready
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcast.sendBroadcast(broadcastIntent);
						}

						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so after a save the stored status no longer reads
						// EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					
					} else {
						// Playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING and
				// sends the error broadcast.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here, just quit
				
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file is fresh; every other outcome returns null and leaves
	 * a status behind. Cancellation leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Replacing the field lets onStartCommand and onDestroy reach this load to cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// elapsed is how far the loader's timestamp lies before start, negative when
					// the timestamp is later. Example: maxAge 86400000 with elapsed 90000000 makes
					// outdated true and gives STALE, while elapsed 3600000 yields a fresh
					// playlist.
					long elapsed = start - loader.timestamp;
					boolean outdated = (maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge));

					if (outdated) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to get
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onDestroy can see it; the SAVING status then stops
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;

			try {
				loader.save(
					this, 
					filename);

				// Notify state of saved playlist
				setStatus(PlaylistStatus.SAVED);
			
				// Notify activities that the playlist has been saved
				broadcastSaved(filename);
				// Returning here skips the failure path below, which is reached both for invalid
				// arguments and for an IOException.
				return;
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before persisting, so broadcastError and the PLAYLIST_NOT_LOADED extra read
	 * the status just chosen.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager", 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(statusKey, status.name());

				// Every setStatus call comes from onHandleIntent, so this synchronous commit runs
				// on the worker thread; its boolean result is ignored.
				editor.commit();
			}
		}	
	}
	
	/**
	 * Reads the persisted value rather than the field, so any component with a context can ask;
	 * UNKNOWN comes back until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager", 0);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		
		return result;
	}
	
	/**
	 * These helpers compare the persisted status, which keeps the last value written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * A max age of 0 turns off the staleness test, so a load started this way accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context fromActivity, String playlistFilename) {
		Intent intent = new Intent(
			"com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.LOAD", 
			null, 
			fromActivity, 
			Audio461345_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// Internal helper methods
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra copies the current field, so callers set the status first; filename and id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcast.sendBroadcast(intent);
	}

	// Internal state
	
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are shared between the worker thread and the main thread, where
	 * onStartCommand and onDestroy run, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
}
