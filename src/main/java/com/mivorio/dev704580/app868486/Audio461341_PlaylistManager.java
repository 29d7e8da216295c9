/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader or expander the worker is using.
 * Every step goes through updateStatus, which also writes the status into a private
 * SharedPreferences file so that static helpers such as readStatus can query it without a service
 * instance. The last loaded or expanded playlist is kept in a static field, and the expand and
 * save actions read their input from it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461341_PlaylistManager extends IntentService {

	/**
	 * This is a compile-time constant, so it already holds its value when the static initializers
	 * below call getActionPrefix().
	 */
	private final static String ACTION_PREFIX =
			"com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.";
	private final static String INTENT_EXTRA_KEY_PREFIX =
			"com.mivorio.dev704580.app868486.PlaylistManager.extra.";
	/**
	 * Name of the SharedPreferences file holding the persisted status; updateStatus writes it and
	 * the static readStatus reads it.
	 */
	private final static String PREF_FILE_KEY =
			"com.mivorio.dev704580.app868486.Audio461341.PlaylistManager";

	/**
	 * Actions handled in onHandleIntent; ACTION_CANCEL takes effect earlier, in onStartCommand.
	 */
	public final static String ACTION_LOAD =
			getActionPrefix()+"action.LOAD";
	public final static String ACTION_CANCEL =
			getActionPrefix()+"action.CANCEL";
	public final static String ACTION_EXPAND =
			getActionPrefix()+"action.EXPAND";
	public final static String ACTION_SAVE =
			getActionPrefix()+"action.SAVE";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_ERROR =
			getActionPrefix()+"broadcast.ERROR";

	/**
	 * Long extra; when it is absent, onHandleIntent uses one day, and a value of 0 or less skips
	 * the age check.
	 */
	public final static String EXTRA_MAX_PLAYLIST_AGE_MS =
			INTENT_EXTRA_KEY_PREFIX+"MAX_AGE_MILLISECS";

	public final static String EXTRA_PLAYLIST_ID =
			INTENT_EXTRA_KEY_PREFIX+"PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() of the status at the time of the broadcast.
	 */
	public final static String EXTRA_PLAYLIST_STATUS =
			INTENT_EXTRA_KEY_PREFIX+"STATUS";
	/**
	 * The four resource ID extras must each name a string-array resource; the expand step reads
	 * them with getStringArray.
	 */
	public final static String EXTRA_PLAYLIST_FILES_RES_ID =
			INTENT_EXTRA_KEY_PREFIX+"FILES_RES_ID";
	public final static String EXTRA_PLAYLIST_TITLES_RES_ID =
			INTENT_EXTRA_KEY_PREFIX+"TITLES_RES_ID";
	public final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
			INTENT_EXTRA_KEY_PREFIX+"DESCRIPTIONS_RES_ID";
	public final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
			INTENT_EXTRA_KEY_PREFIX+"TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_FILENAME =
			INTENT_EXTRA_KEY_PREFIX+"FILENAME";
	/**
	 * Ignored when EXTRA_PLAYLIST_FILENAME is the empty string.
	 */
	public final static String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
			INTENT_EXTRA_KEY_PREFIX+"SAVE_AFTER_EXPANDING";

	private final static String PREF_ITEM_KEY_STATUS =
			"STATUS";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; onDestroy checks it, and the not-loaded and error
	 * broadcasts send it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; volatile so onStartCommand and onDestroy see the loader that
	 * the worker created.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance. broadcastLoaded, broadcastExpanded and the
	 * setter write it; the expand and save actions read it.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio461341_PlaylistManager() {
		super("Audio461341_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left alone, because status is SAVING; a load in progress is cancelled
	 * through its state field.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Stop the expander
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel reaches the worker's current job. The intent
	 * is still passed to super, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops any load or expansion in progress
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 24*60*60*1000);
			final Playlist playlist;

			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				// We need to receive a filename to load
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If the load was cancelled then report it as an error
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result without a cancel leaves STALE, NOT_FOUND or ERROR_LOADING in status,
			// and broadcastNotLoaded sends that status along.
			if (playlist != null) {
				broadcastLoaded(filename, playlist);
			} else {
				broadcastNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = loadedPlaylist;

			// There must be a loaded playlist to expand
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			final Playlist expandedPlaylist;
			// With the default 0, getStringArray throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
			final String savedPlaylistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// A null filename passes the empty-string test, so the flag alone decides.
			// savePlaylist then rejects the null name and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) &&
					intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

			// Expand the playlist
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();

				if (resources == null) {
					expandedPlaylist = null;
				} else {
					// The expander copies the source playlist's metadata; its fileName comes from
					// playlist.folder.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Set up the expander
						playlistExpander.author = playlist.author;
						playlistExpander.description = playlist.description;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.link = playlist.link;
						playlistExpander.fileName = playlist.folder;

						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					} else {
						expandedPlaylist = null;
					}
				}
			} else {
				expandedPlaylist = null;
			}

			// If the expansion was cancelled then report it as an error
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// This receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					broadcastExpanded(expandedPlaylist);
				}

				// Runs on the same worker thread, so the status moves EXPANDED, SAVING, then SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, savedPlaylistFilename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);

			// If nothing has been loaded, loadedPlaylist is null and savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// We've handled this in onStartCommand()
		}
	}

	/**
	 * Returns null on every failure. If the load is cancelled, the status stays LOADING; a loader
	 * error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
		final long currentTime;
		final Playlist playlist;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before load(), so the age is measured from the start of the request.
				currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					// Check the file age if requested to do so
					if (maxPlaylistAge > 0) {
						// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
						// currentTime, the age exceeds the limit and the result is STALE. A
						// timestamp in the future gives a negative age, which is also STALE.
						final long playlistAge = currentTime - playlistFile.timestamp;

						if (playlistAge < 0 || playlistAge > maxPlaylistAge) {
							playlist = null;
							updateStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					// loadedPlaylist is not set here; broadcastLoaded sets it afterwards.
					playlist = playlistFile.createPlaylist(this);

					updateStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				} else {
					if (playlistFile.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// Success returns early; a bad argument or an IOException falls through to ERROR_SAVING
		// and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// A new loader wraps the playlist. Storing it in playlistFile together with the SAVING
			// status keeps onDestroy from cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);

				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_ITEM_KEY_STATUS, newStatus);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences =
				getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				appContext.getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_ITEM_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences
					.getString(PREF_ITEM_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper appContext) {
		return (readStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read only the persisted status, so they work from any component with a
	 * context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age is 0, which turns off the stale check, so any existing file is loaded whatever
	 * its age.
	 */
	static Intent createLoadIntent(final Context targetActivity,
								   final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, targetActivity, Audio461341_PlaylistManager.class);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 0L);

		return intent;
	}

	/**
	 * Besides broadcasting, this stores the playlist in loadedPlaylist, which is the input for
	 * later expand and save requests.
	 */
	private void broadcastLoaded(final String filename,
								 final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Tell the Service to remember the playlist
			loadedPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Tell the Service to remember the expanded playlist
			loadedPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always attached; the filename and playlist ID are attached only when non-null.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
