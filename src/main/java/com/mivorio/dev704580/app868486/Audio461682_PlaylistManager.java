/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the result in a static current playlist shared across the process. A load reads a file
 * through a Playlist.PlaylistLoader and rejects it when it is too old. An expand builds a new
 * playlist from the current one plus four string-array resources, and can then save it. Each step
 * records a PlaylistStatus in memory and in shared preferences, where the static query methods
 * read it. Results go out as local broadcasts, and cancel intents are handled on the main thread
 * in onStartCommand.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461682_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in onStartCommand,
	 * and its queued copy is ignored.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent back to receivers in this process; ERROR carries EXTRA_STATUS
	 * with the status name at the moment of sending.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used by incoming requests and outgoing broadcasts alike; FILENAME and PLAYLIST_ID
	 * appear in both.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the last status under PREF_KEY_STATUS, so it can be read by
	 * readStatus without a running service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	// The currently loaded or expanded playlist
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces and uses these references on the worker thread; cancellation reaches running work
	 * only through them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel intent it is never cleared in this instance, so later loads and expands
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN for each new instance, while the persisted copy may still hold a status
	 * from earlier work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Replaces the playlist that every instance in the process reads as input for expand and save.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio461682_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio461682_PlaylistManager() {
		super("Audio461682_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it, and onCreate runs before any intent
		// reaches onHandleIntent.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to cleanly cancel any loading or expansion in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellations are handled here, outside the intent processing
		// thread
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still handed to IntentService, which queues it; its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so pollers of the persisted status see
				// LOADING at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, 24 hours; createLoadIntent
				// passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loadedPlaylist = null;

				// A null or empty filename never reaches the loader and ends as ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel signal wins over a playlist that did load: the result is dropped
					// and CANCELLED_LOADING is reported instead.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;

							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							localBroadcaster.sendBroadcast(outIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);

						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the input stays the same even if another thread replaces
				// currentPlaylist during expansion.
				Playlist inPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String inPlaylistId = null;

				if (inPlaylist != null) {
					inPlaylistId = inPlaylist.id;

					// Resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Missing ids default to 0, which names no resource; getStringArray throws
					// Resources.NotFoundException for it, so callers must pass all four ids.
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean writeExpandedPlaylist = false;

					// With an empty filename nothing is saved; with a null filename the save is
					// still tried, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						writeExpandedPlaylist = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Skips all work when a cancel arrived earlier in this instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						// Get input arrays
						Resources res = getResources();

						if (res != null) {
							// Kept in the field so a cancel on the main thread can reach it; the
							// input playlist's metadata is copied over, with folder going into
							// fileName.
							playlistExpander = new Playlist.PlaylistExpander(
									inPlaylist.id, inPlaylist.title);

							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.author = inPlaylist.author;
								playlistExpander.album = inPlaylist.album;
								playlistExpander.imageUrl = inPlaylist.imageUrl;
								playlistExpander.genre = inPlaylist.genre;
								playlistExpander.description = inPlaylist.description;
								playlistExpander.link = inPlaylist.link;
								playlistExpander.fileName = inPlaylist.folder;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).getPlaylist();
							}
						}
					}

					// A cancel during expansion discards the result, even if one was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;

							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcaster.sendBroadcast(outIntent);
						}

						// Saving runs after the broadcast and moves status on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (writeExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // Do nothing here; this intent causes the onStartCommand method to be called
			}
		}
	}

	/**
	 * Returns a playlist only when loading finishes without error or cancel and the data is fresh;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged on
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();

				playlistStore.load(this,
						filename);

				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					// Leaves status as previous value when cancelled
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long playlistAge = (now - playlistStore.timestamp);

					// A maxAgeMillis of 0 or less disables the check; a timestamp in the future
					// gives a negative age and is also stale. Example: with a limit of 86400000,
					// an age of 90000000 is STALE.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notified before the caller stores the playlist as current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch has to come first for
				// NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success sets SAVED and broadcasts the filename; every failure (null playlist, null or empty
	 * filename, IOException) sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore, so a later cancel from onStartCommand targets this save.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				ok = true;
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step; because commit writes synchronously,
	 * readStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; values are only written by saveStatus as
	 * enum names, which valueOf can parse.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * This and the two helpers below use the persisted status, not whether a service instance is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		if (Audio461682_PlaylistManager.readStatus(appContext) == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio461682_PlaylistManager.readStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio461682_PlaylistManager.readStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	// Broadcasts
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Reports the status field as it is when called, so callers set the status first.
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

		localBroadcaster.sendBroadcast(intent);
	}

	// Intent creators
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio461682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// Shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys do not start with this
		// prefix.
		return "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.";
	}
}
