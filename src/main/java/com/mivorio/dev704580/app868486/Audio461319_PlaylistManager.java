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
public class Audio461319_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio461319_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio461319_PlaylistManager() {
		super("Audio461319_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Cancel any outstanding load
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel any outstanding playlist expansion
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		// Let the superclass shutdown
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker thread is still busy with earlier work.
		if (intent != null && 
				"com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			// Record the cancellation so queued work can be skipped
			cancelled = true;

			// Cancel any outstanding load
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel any outstanding playlist expansion
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// CANCEL intents are still queued here, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
				// Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24 * 60 * 60 * 1000);

				// Without a file name there is nothing to load
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist fileEntryList = loadPlaylist(filename, maxAge);

				// Checked after loading because a cancel can arrive on the main thread while the
				// load is running.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// If the request was aborted midway then don't broadcast a LOADED message but a CANCELLED message instead
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}

				// A null result carries the status that loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (fileEntryList != null) {
					// Broadcast that the playlist has been loaded
					if (fileEntryList != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(fileEntryList);
						localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", fileEntryList.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}

				} else {
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localIntent);
					return;
				}
			} else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once from the static field so a concurrent setCurrentPlaylist cannot change
				// the playlist during expansion.
				final Playlist shortPlaylist = currentPlaylist;

				// Without a loaded playlist there is nothing to expand
				if (shortPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				final String parentPlaylistId = shortPlaylist.id;
				final int filesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
				Playlist longPlaylist = null;
				// An empty file name disables saving, but a null one gets through and savePlaylist
				// then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// If a cancel request has already arrived then skip the expansion
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, shortPlaylist.id);
					return;
				} else {
					if (shortPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist using the loaded config and audio file list
							playlistBuilder = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.title);
							if (playlistBuilder != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] fileTitles = resources.getStringArray(titlesResId);
								String[] fileDescs = resources.getStringArray(descsResId);
								String[] fileTypes = resources.getStringArray(typesResId);

								playlistBuilder.author = shortPlaylist.author;
								playlistBuilder.defaultAlbum = shortPlaylist.defaultAlbum;
								playlistBuilder.imageUrl = shortPlaylist.imageUrl;
								playlistBuilder.defaultTrackType = shortPlaylist.defaultTrackType;
								playlistBuilder.description = shortPlaylist.description;
								playlistBuilder.link = shortPlaylist.link;
								playlistBuilder.fileName = shortPlaylist.folder;
								longPlaylist = playlistBuilder.expand(fileNames, fileTitles, fileDescs, fileTypes).getPlaylist();
							}
						}
					}

				}

				// If the request was aborted midway then don't broadcast a EXPANDED message but a CANCELLED message instead
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, parentPlaylistId);
				} else if (longPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(longPlaylist);

					if (longPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the short playlist as current before receivers are told.
						setCurrentPlaylist(longPlaylist);
						localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", longPlaylist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}

					if (savePlaylist) {
						// Save the new playlist so don't need to expand again
						savePlaylist(longPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, parentPlaylistId);
					return;
				}
			} else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. On cancel, loader error, staleness
	 * or an I/O failure it returns null and sets the matching status, except that a loader error
	 * sets ERROR_LOADING and a cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxMilliSecondsSinceLastFetch) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load so time spent reading the file does not count toward
				// staleness.
				final long now = System.currentTimeMillis();
				// Process the file
				playlistStore.load(this, filename);

				// Stop if the loader was cancelled or hit an error
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					if (playlistStore.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A file that is too old (or dated in the future) is stale
				final long staleness = now - playlistStore.timestamp;
				// A non-positive maximum disables the age check. With a maximum of 86,400,000, a
				// file stamped 90,000,000 ms ago is STALE, and so is one with a timestamp in the
				// future.
				if (maxMilliSecondsSinceLastFetch <= 0 || (staleness >= 0 && staleness <= maxMilliSecondsSinceLastFetch)) {
					playlist = playlistStore.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * A null playlist, a null or empty file name, or an IOException each end in ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a PlaylistLoader which writes the given playlist
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				// Save the file
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * The status is also persisted so other components can read it through getStatus without
	 * holding this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously. That is acceptable here because setStatus runs on
				// the worker thread except in the constructor-free static readers.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager", Context.MODE_PRIVATE);

		// Restore preferences
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, which keeps the last status written even after the service
		// has stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.LOAD", null, context, Audio461319_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, so any saved file is accepted.
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();

		// Add the required action
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the current status in case the calling activity is interested
		localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());

		// If a playlist name had been specified add this to the broadcast so error dialogs can include the playlist name
		if (filename != null) {
			localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		}

		// If a playlist id had been specified add this to the broadcast as well
		if (playlistId != null) {
			localIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Broadcast actions built from this prefix must match the full literal action strings that
	 * receivers register for.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.";
	}
}
