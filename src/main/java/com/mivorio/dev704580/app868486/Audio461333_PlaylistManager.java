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

// Manage long-running playlist-related tasks:
// Loading, saving, expanding playlists
public class Audio461333_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, so changing it changes every action
	 * string that senders and receivers match on.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461333.PlaylistManager.";

	// Name of the shared preferences holding the current status
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461333.PlaylistManager";

	// Actions: When starting the service from elsewhere in the app
	public static String getActionPrefix() {
		// ACTION_PREFIX is a compile-time constant, so this returns it even while
		// BROADCAST_ACTION_PREFIX is being initialized.
		return ACTION_PREFIX;
	}

	// Broadcast actions: When results/notifications are returned
	private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

	// Extras: Data passed to this service by intents, or returned via broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";

	// Actions: When starting the service from elsewhere in the app
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras: Data passed to this service by intents, or returned via broadcasts
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// (File basename for loading or saving the playlist)
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// (When loading a playlist, discard it if it hasn't been modified since this duration ago)

	// (String array resources used to expand the playlist)
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // (see PlaylistStatus)
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Broadcasted notifications
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Support static methods for convenience
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461333_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Disable caching of playlists
		long ageMillisecs = 0;
		// loadPlaylistFile treats a max age of 0 or less as no limit, so a saved file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ageMillisecs);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// The current playlist, in the form it was loaded or expanded
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives each service instance, and an EXPAND or SAVE can use what
	 * an earlier LOAD stored in the same process. Access is not synchronized.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio461333_PlaylistManager() {
		super("Audio461333_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Uses this instance's status. A loader is not cancelled while a save is in progress, but
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Don't cancel while saving
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// task at once instead of waiting behind it. cancelled is never reset, so later requests
		// handled by this same instance also report as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get intent's parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always sends 0.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default to expiring after 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// Load the playlist from file
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation is checked first, so it is reported even if a playlist was
					// loaded.
					if (   cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							// Set broadcast action: Playlist loaded successfully
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist in memory
							setCurrentPlaylist(playlist);

							// Set extras: Filename and playlist id
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast result
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// status holds what loadPlaylistFile set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						// Set broadcast action: Playlist not loaded
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set extras: Status and filename
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast result
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist from previous LOAD operation
				Playlist playlist = Audio461333_PlaylistManager.getCurrentPlaylist();
				// EXPAND needs a playlist stored by an earlier LOAD or EXPAND in this process.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;

					// Get intent's parameters
					boolean saveAfterExpanding = false;
					// Callers must pass all four array ids. The default 0 names no resource, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which is not "", so saving may still be
					// requested. savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;

							// Get the expander -- use it as a member variable so that it can be cancelled
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {

								// Get arrays of things to add
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Populate and expand the playlist
								// Carries the loaded playlist's URL and file affixes into the
								// expanded playlist.
								expander.link = playlist.link;
								expander.filePrefix = playlist.filePrefix;
								expander.urlSuffix = playlist.urlSuffix;
								expander.fileSuffix = playlist.fileSuffix;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.fileName = playlist.folder;
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even if getPlaylist()
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Expanded playlist
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before it becomes current.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast result
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							// Set broadcast action: Playlist expanded successfully
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist in memory
							setCurrentPlaylist(expandedPlaylist);

							// Set extra: Playlist id
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast result
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast. Status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get intent's parameters
				Playlist playlist = Audio461333_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or throws; status
	 * records which. Example: file modified 2 hours ago with a 24 hour limit is accepted. A
	 * lastModified later than t1 gives a negative age and is rejected unless there is no limit.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent reading is not counted in the age.
				long t1 = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {

					// Check age
					long ageMillisecs = t1 - loader.timestamp;
					if (maxAgeMillisecs <= 0 // No limit
						|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) { // Age within limits

						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is only updated with playlists that pass the age check.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Replaces the
	 * loader field so onDestroy sees the writing loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a loader that writes the playlist to disk
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error reporting below. An IOException falls through to
				// it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persisted as well as kept in the field, so other components can query the status through
	 * getStatus without a reference to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit() writes synchronously, and is only called here from onHandleIntent on
				// the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * The stored name persists across process restarts, so an interrupted operation can leave
	 * LOADING or EXPANDING behind. valueOf throws if the stored name is no longer a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();

		// Set broadcast action: Playlist saved
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extra: Filename of saved playlist
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast result
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Status is always included. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		// Set broadcast action: Error
		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extras: Status, filename and playlist id
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast result
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
