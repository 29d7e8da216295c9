/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each step records its progress through setStatus, which
 * keeps it in a field and commits it to SharedPreferences, so the static helpers can report
 * progress to other components without a reference to the service. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. The static currentPlaylist links
 * the actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so they need
 * an earlier load or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * because a queued intent would wait behind the running job.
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

public class Audio461320_PlaylistManager extends IntentService {
	/**
	 * This name is both the preference file for the stored status and the prefix of every action
	 * and broadcast string. Changing it changes those intent actions and leaves any status stored
	 * under the old file unread.
	 */
	private static final String SHARED_PREF_FILE_NAME = "com.mivorio.dev704580.app868486.Audio461320.PlaylistManager";
	private static final String ACTION_PREFIX = SHARED_PREF_FILE_NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
	 * constants rather than build the keys from the prefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_PREF_KEY = "STATUS";
	static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing resets this flag, so once a CANCEL arrives, later LOAD and EXPAND requests handled
	 * by the same service instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty,
	 * and is still there for a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;

	//constructor
	public Audio461320_PlaylistManager() {
		super(Audio461320_PlaylistManager.class.getSimpleName());
	}
	//setter for currently accessible playlist
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	//getter for currently accessible playlist
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a save that is under way is
		// not flagged as cancelled at teardown.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches a job that is already running. The intent is still passed to super, and it later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);			
			// Cancellation is checked after the load because a cancelled loader also makes
			// loadPlaylist return null. The check overrides whatever status loadPlaylist set, and
			// an expander left from an earlier EXPAND counts too.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null result without cancellation carries the status set by loadPlaylist (for
			// example STALE or NOT_FOUND), so receivers can tell why nothing was loaded.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);			
			} else {
				//also broadcast the playlist id
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so a receiver that
					// calls getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);				
				}
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a setCurrentPlaylist call made during the expansion cannot swap the
			// source partway through.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
			final String playlistId = sourcePlaylist.id;
			// All four ids default to 0, which is not a valid resource id.
			// Resources.getStringArray throws Resources.NotFoundException for it, and nothing here
			// catches that exception.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name turns saving off here. With a null name and the extra set to
			// true, savePlaylist still runs, rejects the name and broadcasts ERROR_SAVING after
			// the expanded broadcast.
			final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistId, sourcePlaylist.title);
					if (expander != null) {
						final String[] expandedFiles = resources.getStringArray(filesResId);
						final String[] expandedTitles = resources.getStringArray(titlesResId);
						final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
						final String[] expandedTypes = resources.getStringArray(typesResId);
						// The expander starts from the current playlist's source lists, and expand
						// then combines them with the four arrays read from resources.
						expander.files = sourcePlaylist.sourceFiles;
						expander.descriptions = sourcePlaylist.sourceDescriptions;
						expander.titles = sourcePlaylist.sourceTitles;
						expander.types = sourcePlaylist.sourceTypes;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.description = sourcePlaylist.description;
						expander.link = sourcePlaylist.link;
						expander.fileName = sourcePlaylist.folder;
						playlist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).getPlaylist();
					}
				}
			}
			// Checked before the null test so that a cancelled expansion reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);					
			// AudioService is given the expanded playlist.
			AudioService.onPlaylistExpanded(playlist);
			//broadcast the playlist id
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);				
			}
			// Saving runs on the same worker thread after the expanded broadcast, so status moves
			// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
				savePlaylist(playlist, fileName);
		} 
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist broadcasts ERROR_SAVING.
			Playlist playlist = currentPlaylist;			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} 
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	/**
	 * Returns a playlist with status FRESH, or null with status ERROR_LOADING, STALE or NOT_FOUND.
	 * A cancelled load returns null and leaves the status for the caller to set. The loader is
	 * kept in a field so that onStartCommand can cancel it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();				
		if (loader != null) {
			try {					
				// Taken before load, so the age is measured from when the request started, not
				// from when reading finished.
				final long start = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasError()) {
					// A cancelled load leaves the status unchanged, and onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age of the stored playlist. For example, start 100,000,000 and timestamp
				// 10,000,000 give 90,000,000, which is over the one-day default of 86,400,000, so
				// the playlist is stale.
				long elapsedTime = start - loader.timestamp;
				// A max age of 0 or less turns the age check off. A negative age, meaning timestamp
				// is after start, counts as stale.
				if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}				
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	/**
	 * A null playlist, a null or empty name, or an IOException each fall through to ERROR_SAVING
	 * and an error broadcast. Only a successful save returns early, after the SAVED broadcast. The
	 * new saving loader replaces the field, and onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);				
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);				
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}			
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}		
	/**
	 * The field is set before the preference is written, because the broadcasts that follow read
	 * the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF_KEY, newStatus);
	}
	private void saveStatus(String prefKey, PlaylistStatus prefValue) {				
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILE_NAME, 0);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(prefKey, prefValue.name());
		// commit writes synchronously on the worker thread, so readStatus in another component
		// sees the new value once setStatus returns.
		editor.commit();
	}
	/**
	 * Returns UNKNOWN if no status has ever been written. The stored value outlives the service,
	 * so it shows the last status set, not whether the service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_FILE_NAME, 0);
		if (preferences == null) {
			return status;
		}
		if (preferences.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, for example after an enum constant is renamed.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);	
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461320_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the staleness check off, so a load started with this intent accepts
		// a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void broadcastSaved(String fileName) {						
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);				
	}
	/**
	 * The status extra is the current field value, so setStatus must run before this call. The
	 * file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {						
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);				
	}
	public static String getActionPrefix() { return ACTION_PREFIX; }
}
