/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. onStartCommand handles a cancel request
 * at once on the main thread by flagging the running loader or expander. onHandleIntent sends the
 * queued actions to loadPlaylist, the inline expansion steps or savePlaylist. Every status change
 * goes through setStatus, which also writes the status to private shared preferences, so static
 * helpers such as getStatus can read it from other components. The static currentPlaylist passes
 * playlists between requests: a successful load or expand stores into it, and expand and save read
 * from it.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * <p>
 * Loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio461326_PlaylistManager extends IntentService {

	// Prefs
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// IntentService actions
	private static final String ACTION_LOAD = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.SAVE";
	/**
	 * Cancel is acted on in onStartCommand, so it can reach a request that onHandleIntent is still
	 * working on; the queued cancel intent itself does nothing.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.CANCEL";

	// Broadcast events
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.ERROR";

	// Parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	/**
	 * Absent from the intent, the load age limit is one day (24*60*60*1000 = 86,400,000 ms); a
	 * value of 0 or below turns the age check off, as createLoadIntent does.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries status.name() in the not-loaded and error broadcasts, so receivers can tell STALE,
	 * NOT_FOUND and error cases apart.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";

	// Status
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; it is set by setCurrentPlaylist and by the
	 * loaded and expanded broadcast helpers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the main thread cancels these through onStartCommand and onDestroy while
	 * the worker thread is using them; each load, save and expand replaces the matching field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	}
	
	public Audio461326_PlaylistManager() {
		super("Audio461326_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast helper uses it and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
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
		// This runs on the main thread before the intent is queued, so cancelling can affect the
		// request currently in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this service instance, so later loads and expands
				// in the same instance also end as cancelled.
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null or empty filename ends the load with ERROR_LOADING; a null filename is
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive mid-load; a cancelled expander
				// left from an earlier expand also counts, and any loaded playlist is then
				// dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means stale, not found or an error, and the not-loaded broadcast
				// carries whichever status loadPlaylist set.
				if (playlist != null) {
					broadcastPlaylistLoadedIntent(playlist, filename);
				} else {
					broadcastPlaylistNotLoadedIntent(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a change to the static field during expansion does not
				// affect this run.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Missing resource IDs default to 0 and are passed unchanged to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Saving after expansion is requested only when the filename is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before expanding so a cancel from onStartCommand or
						// onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.fileName = playlist.folder;
							expander.sourcePath = playlist.sourcePath;
							expander.rootPath = playlist.rootPath;
							expander.link = playlist.link;
							// The four arrays are read from resources and passed in matching
							// order: files, titles, descriptions, track types.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				// A cancel during expansion overrides any result, even a non-null expanded
				// playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;					
				}
				if (expandedPlaylist != null) {
					// Order: the status becomes EXPANDED, AudioService is notified, and the
					// broadcast sets currentPlaylist; only then may the save move the status on to
					// SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpandedIntent(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the loaded playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in status. Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms
	 * before now, the age exceeds the limit, so the status is STALE and the result is null. A
	 * timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		final Context ctx = this;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(ctx, filename);
				// A cancelled loader with no error returns null without changing the status; the
				// caller's cancel check then sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch(java.io.FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the field, so onDestroy sees a saving loader; onDestroy skips it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		boolean saved = false;
		try {
			loader.save(this, filename);
			saved = true;
		} catch(java.io.IOException e) {
			e.printStackTrace();
		}
		// Only a save that returns without an IOException counts as saved.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSavedIntent(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoadedIntent(final Playlist playlist, final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Updating currentPlaylist here makes a later EXPAND or SAVE request work on the newly
		// loaded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoadedIntent(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpandedIntent(final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSavedIntent(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always included, while filename and playlist ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field is set before the preferences are written, so broadcasts sent afterwards read the
	 * same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the preference holds the
				// new status before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * @param context Used to get preferences.
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored string goes through valueOf, so it must be the name of a PlaylistStatus
			// constant, since valueOf throws IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if status is EXPANDING
	 * @param context Used to get preferences
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Returns true if status is LOADING or EXPANDING
	 * @param context Used to get preferences
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Returns true if status is SAVING or EXPANDING
	 * @param context Used to get preferences
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent that makes this service load a playlist, whatever its age
	 * @param context Context of the service component
	 * @param filename Filename of playlist
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 turns off the staleness check in loadPlaylist, so the playlist loads
		// whatever its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.";
	}

}
