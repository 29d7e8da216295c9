package com.mivorio.dev704580.app868486;

import static com.mivorio.dev704580.app868486.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists one intent at a time. It reports
 * progress as local broadcasts and as a status string in shared preferences.
 */
public class Audio461580_PlaylistManager extends IntentService {
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set the current playlist.
	 * 
	 * @param pl The playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Used to maintain a reference to the current loader and expander so that
	 * they can be cancelled if needed.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set to true when the cancel action is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The status of loading, expanding, etc.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Sends the status broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Constructor.
     */
	public Audio461580_PlaylistManager() {
		super("Audio461580_PlaylistManager");
	}
	
	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if ((status != SAVING) 
			&& (playlistStore != null) 
			&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent takes one intent at a time. A CANCEL queued behind a
		// long load or expansion would otherwise be seen only after that work finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			setStatus(LOADING);
			
			Playlist playlist = null;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			// A null filename leaves the filename extra out of the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the file and determine if it is stale
			playlist = loadPlaylist(filename, maxAge);
			
			// A cancel wins over the load result, even when a fresh playlist was already passed to
			// AudioService.
			if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				final Intent simpleIntent = 
						new Intent();
				simpleIntent.setAction(PLAYLIST_NOT_LOADED);
				simpleIntent.addCategory(Intent.CATEGORY_DEFAULT);
				simpleIntent.putExtra(EXTRA_STATUS, status.name());
				simpleIntent.putExtra(
						EXTRA_FILENAME, 
						filename);
				broadcastManager.sendBroadcast(simpleIntent);
			} else {
				broadcastLoaded(filename, playlist);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(EXPANDING);

			// Works on a snapshot, so a later setCurrentPlaylist does not change the playlist
			// during expansion.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// All four array ids must be supplied; getStringArray throws
			// Resources.NotFoundException for the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename still reads the flag; savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist newPlaylist = null;
			
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = 
							new PlaylistExpander(
									playlist.id,
									playlist.title);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.author = playlist.author;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.link = playlist.link;
						playlistExpander.fileName = playlist.folder;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			
			// The expander can be cancelled from onStartCommand while expand runs, so this is
			// checked after it returns.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(EXPANDED);
				// AudioService gets the expanded playlist; broadcastExpanded then makes
				// newPlaylist current.
				AudioService.onPlaylistExpanded(newPlaylist);
				// send a broadcast of the expanded playlist
				broadcastExpanded(playlistId, newPlaylist);
			}
			
			// Saving moves the status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
			if (saveAfterExpanding && newPlaylist != null) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (SAVE.equals(action)) {
			setStatus(SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL.equals(action)) {
		}
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh. Otherwise it returns null, and the
	 * status says why.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAge) {
		
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Age is measured from before the load, so load time does not count toward it.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					final long age = now - playlistStore.timestamp; 
					// A maxAge of 0 or below turns the check off. For example, a maxAge of
					// 86400000 and a file stamped 25 hours ago give an age of 90000000, so the
					// file is STALE. A timestamp in the future also counts as stale.
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(STALE);
					} else {
						// file is not stale, so return the playlist
						final Playlist playlist = 
								playlistStore.createPlaylist(this);

						setStatus(FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					}
				} else if (playlistStore.hasError()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}	// playlist store not null
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		// Replaces the field, so a CANCEL during saving reaches this loader.
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, filename);
			setStatus(SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status and stores it in the settings.
	 * 
	 * @param value the new status
	 */
	private void setStatus(PlaylistStatus value) {
		// The field feeds the broadcasts; the preferences copy lets readStatus work from other
		// components.
		status = value;
		saveStatus("STATUS", value);
	}
	
	/**
	 * Saves the status under the given key.
	 * 
	 * @param prefix the settings key
	 */
	private void saveStatus(String prefix, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(FILENAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefix, value.name());
				// commit writes synchronously, so the value is stored before the handler moves on.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = 
				context.getSharedPreferences(FILENAME, 0);
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, so renaming PlaylistStatus values breaks stored statuses.
			if (settings.contains("STATUS")) {
				// read the enum as a string
				status = PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns true if expanding files.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = 
				new Intent(
						LOAD,
						null,
						context,
						Audio461580_PlaylistManager.class);
		intent.putExtra(Audio461580_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so this load uses the file whenever it
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// save the playlist so others can use it
		Audio461580_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(String playlistId, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// save the playlist so others can use it
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always carries the current status; the filename and id extras are left out when null.
	 */
	private void broadcastError(final String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used both as the preferences file name and as the base of the action names.
	 */
	private static final String FILENAME =
			"com.mivorio.dev704580.app868486.Audio461580.PlaylistManager";
	
    private static final String ACTION_PREFIX = FILENAME + ".";

	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";

	/**
	 * Instructs the service to start loading the playlist.
	 */
	private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Instructs the service to start expanding the playlist.
	 */
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Instructs the service to start saving the playlist.
	 */
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Instructs the service to cancel loading, expanding, or saving.
	 */
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	/**
	 * Broadcast sent when the playlist is loaded.
	 */
	public static final String PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when the playlist is saved.
	 */
	public static final String PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when the playlist is expanded.
	 */
	public static final String PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the playlist is not found, or not loaded.
	 */
	public static final String PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when there was an error.
	 */
	public static final String ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The status extra.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The playlist file name extra.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * The playlist id extra.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * The array resource id for files to be expanded.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * The array resource id for titles to be expanded.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * The array resource id for descriptions to be expanded.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The array resource id for track types to be expanded.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * True to save the playlist after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The maximum age of a loaded playlist file, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Returns the action prefix for this class.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
