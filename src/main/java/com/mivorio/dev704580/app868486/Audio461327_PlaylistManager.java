/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a file through Playlist.PlaylistLoader and
 * rejects it when it is missing, fails, or is older than the allowed age; on success it becomes
 * the shared current playlist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's metadata, and can go straight on to a save. A save writes the
 * current playlist. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static query methods read back. A cancel request arrives on the main
 * thread, flags the running loader and expander, and makes work in flight end with a cancelled
 * status.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461327_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD      = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE      = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND    = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL    = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_STATUS                   = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME                 = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Every broadcast is sent through LocalBroadcastManager, so only receivers in this process see
	 * it, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by all instances and both threads: it is set after a successful load or expand, and
	 * it is the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String PREF_FILE    = "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager";
	private static final String PREF_STATUS  = "STATUS";
	
	/**
	 * Written on the worker thread and read from main-thread callbacks (onStartCommand,
	 * onDestroy), hence volatile; it mirrors the persisted status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * These hold the helper of the current request so that a cancel or onDestroy can flag it; each
	 * load, save or expand replaces them, and nothing clears them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	private LocalBroadcastManager broadcaster = null;

	public Audio461327_PlaylistManager() {
		super("Audio461327_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist value) {currentPlaylist = value;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this
		// being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The SAVING check keeps a write in progress from being flagged as cancelled when the
		// service is torn down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// already running in onHandleIntent on the worker thread; the cancel intent is still
		// passed on to the queue, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the rest of this instance's life, and both the load and expand
				// branches check it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L/*One Day*/);
				// A missing or empty name fails before any loader exists, and the error broadcast
				// carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading returns: a cancel from any source outranks the load
				// result, replaces whatever status loadPlaylist set, and drops any loaded
				// playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist == null) {
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						Playlist pl = loadedPlaylist;
						if (pl != null) {
							final String playlistId = pl.id;
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current only here, after the cancel check, so a
							// cancelled load never replaces it.
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newList = null;
				String id = null;
				// Expansion starts from the current playlist; with none, there is nothing to
				// expand.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					id = pl.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four ids must name string-array resources, because the default 0 is not a
				// valid id and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the extra is true and the filename is not empty; a
				// missing filename still passes this test and then ends in ERROR_SAVING inside
				// savePlaylist.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					newList = null;
					return;
				} else {
					if (pl != null) {
						final Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding so a main-thread cancel can
							// reach it. The new playlist keeps the current one's id, title and
							// metadata, with folder passed as fileName.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.category = pl.category;
								expander.link = pl.link;
								expander.fileName = pl.folder;
								newList = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				}
				// A cancel that landed during expand outranks any result.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, and the playlist becomes current before the
					// broadcast, so receivers that read it get the new one.
					AudioService.onPlaylistExpanded(newList);
					if (newList != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newList;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newList.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// With save, savePlaylist sends its own SAVED or error broadcast after the
					// EXPANDED one, and the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					if (save) {
						savePlaylist(newList, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is handled, which may be the result
				// of an earlier load or expand in the queue.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);		
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Loads a playlist from a file to create a new playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// now is taken before the read, so the time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Status is left unchanged on cancel; a failure sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasError()) {
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long fileDate = loader.timestamp;
			long ageMillis = now - fileDate;
			// A maxAge of 0 or less turns the check off. With maxAge 86400000 and a file stamped
			// 90000000 ms ago, the age exceeds the limit and the status becomes STALE; a stamp in
			// the future gives a negative age and is STALE too.
			if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Only a file that is fresh enough becomes a playlist. AudioService is notified here,
			// before the cancel check in onHandleIntent, so it can hear of a load that the caller
			// then reports as cancelled.
			loadedPlaylist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return loadedPlaylist;
	}
	
	/**
	 * Writes the playlist through a loader built from it, then sets SAVED and broadcasts. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		final Playlist pl = playlistToSave;
		boolean errorDidNotSave = false;
		if (pl != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so that cancel and onDestroy can see the write.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch(IOException ioe) {
						ioe.printStackTrace();
						errorDidNotSave = true;
					}
				} else {
					return;
				}
			} else {
				errorDidNotSave = true;
			}
		} else {
			errorDidNotSave = true;
		}
		if (errorDidNotSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError reads the field, so the status must be set before any error broadcast is
	 * sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, newStatus.name());
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		editor.commit();
	}

	/**
	 * Reads the persisted status, so the result reflects the last status any instance set and can
	 * outlast the service; it is UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return result;
		}
		String val = result.name();
		val = prefs.getString(PREF_STATUS, result.name());
		result = PlaylistStatus.valueOf(val);
		return result;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the staleness check, so a load built here accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461327_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either one to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Matches the start of each ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which lack
	 * the Audio461327 segment.
	 */
	public static String getPrefix() {
        return "com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.";
	}
	
}
