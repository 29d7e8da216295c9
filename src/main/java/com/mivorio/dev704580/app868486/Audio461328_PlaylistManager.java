/*
 * Runs playlist work on a background queue: ACTION_LOAD reads a playlist file and checks its age,
 * ACTION_EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and
 * ACTION_SAVE writes the current playlist to a file. Requests run one at a time in onHandleIntent,
 * while ACTION_CANCEL is caught earlier in onStartCommand and sets volatile flags that the worker
 * checks. Results go out as local broadcasts, and the static currentPlaylist carries the last
 * loaded or expanded playlist between requests. Every status change is also written to shared
 * preferences so other components can poll it through readStatus.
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

public class Audio461328_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and broadcast names add
	 * "broadcast." after it, so receivers can filter on exact strings built the same way.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461328.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	static final String BROADCAST_PREFIX = "broadcast.";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX+BROADCAST_PREFIX+"ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Drops the trailing dot from the prefix, so "...Audio461328.PlaylistManager." becomes
	 * "...Audio461328.PlaylistManager" as the preferences file name.
	 */
	static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; it is set after a fresh load or a
	 * successful expand and read by the next EXPAND or SAVE request.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read by the worker between steps, so a
	 * cancel sent while a load runs is seen once that load returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the loader or expander in flight;
	 * each load, expand or save replaces the previous one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	public Audio461328_PlaylistManager() {
		super("Audio461328_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load, or a save started while the status is not
		// SAVING, is marked cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in the queue, because queued intents wait for the
			// current one; handling it first lets it stop work already in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent has no work for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 1000*60*60*24 = 86,400,000 ms; a value
				// of 0 or less turns off the age check in loadPlaylist.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				final Playlist playlist;
				// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
				// carrying no filename for null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a playlist that did load
					// is still dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver that reacts by asking for EXPAND or
						// SAVE finds this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the rest of the branch works on one playlist even if
				// another caller replaces it.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// Each of the four resource ids falls back to 0 when the extra is missing; all
					// four are passed to getStringArray below.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a missing (null) filename still lets the
					// flag through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander is stored in the field before expanding so a cancel
							// can reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps the same link, cache folder, encoding, user agent, author,
								// image and description; its fileName comes from the loaded
								// playlist's folder.
								playlistExpander.link = loadedPlaylist.link;
								playlistExpander.cacheDir = loadedPlaylist.cacheDir;
								playlistExpander.encoding = loadedPlaylist.encoding;
								playlistExpander.userAgent  = loadedPlaylist.userAgent;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.fileName = loadedPlaylist.folder;
								playlist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).getPlaylist();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancelled expander wins even when expand returned a playlist, so nothing
					// is published or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
						    final Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on this same worker thread, so the SAVED or error broadcast
						// follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With nothing loaded there is no id to report, so the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in currentPlaylist; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without error and is fresh enough; every other
	 * outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null; a cancelled one leaves the status at
				// LOADING, and a failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Age is measured from the start of this load to the loader's timestamp; with
					// start 10,000,000 and timestamp 9,000,000 the age is 1,000,000 ms, under the
					// one-day default, so the playlist is FRESH.
					final long age = startTime - playlistLoader.timestamp;
					// A timestamp later than the start gives a negative age and is treated as
					// stale too; with maxAgeMillisecs of 0 this test is skipped and any load
					// counts as fresh.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * Needs a playlist and a non-empty filename; otherwise it sets ERROR_SAVING and broadcasts the
	 * error without touching any file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is kept in the shared field, so onDestroy and cancel see it as
			// well.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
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
	 * Updates the in-memory status and writes it to preferences, so readStatus in other components
	 * sees each step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences =
				getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The three checks below each read the stored status once and compare it with the listed
	 * states.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio461328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads started through this intent
		// accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so receivers can tell a cancel
		// from a failure; filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
