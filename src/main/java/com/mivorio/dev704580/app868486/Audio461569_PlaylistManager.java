/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and records progress as a PlaylistStatus, kept both in a volatile
 * field and in private SharedPreferences so that other components can query it through the static
 * helpers. Cancel requests are intercepted in onStartCommand on the main thread, because
 * onHandleIntent handles queued intents one at a time. The static currentPlaylist is the shared
 * hand-off: a successful load sets it, expand reads it and replaces it with the expanded result,
 * and save writes it out, so expand and save need a prior load or setCurrentPlaylist.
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

public class Audio461569_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for every action and broadcast string and the preferences file name, so changing it
	 * breaks matching receivers and orphans any status already stored.
	 */
	private static final String THIS_CLASS_NAME = "com.mivorio.dev704580.app868486.Audio461569.PlaylistManager";
	
	private static final String ACTION_BASE = THIS_CLASS_NAME + ".action.";

	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	private static final String BROADCAST_BASE = THIS_CLASS_NAME + ".broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	
	// Extras use a prefix without the "Audio461569" part
	private static final String EXTRA_BASE = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	/**
	 * getStoredStatus reads this same file, which is how components outside the service see the
	 * status.
	 */
	private static final String PREFERENCES = THIS_CLASS_NAME;
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander in progress are kept in fields so that onStartCommand and onDestroy,
	 * both on the main thread, can cancel them while onHandleIntent is still running.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, so any LOAD or EXPAND this instance handles after a cancel reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so that the playlist outlives individual service instances and can be read and
	 * replaced through the accessors below.
	 */
	private static Playlist currentPlaylist;

	
	public Audio461569_PlaylistManager() {
		super("Audio461569_PlaylistManager");
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
   @Override
   public void onCreate() {
	   super.onCreate();
	   
	   broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   /**
    * A loader is left alone while status is SAVING, so a save in flight is not cut short; an
    * expander that is running or pending is always cancelled.
    */
   @Override
   public void onDestroy() {
	   if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
		   playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   }
	   if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
		   playlistBuilder.cancel();
	   }
	   super.onDestroy();
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect even while
    * onHandleIntent is busy; the cancel intent is still passed to super, and onHandleIntent
    * ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
	   if (intent != null) {
		   final String action = intent.getAction();
		   if (ACTION_CANCEL.equals(action)) {
			   cancelled = true;
			   if (playlistFile != null) {
				   playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			   }
			   if (playlistBuilder != null) {
				   playlistBuilder.cancel();
			   }
			   stopSelf();
		   }
	   }
	   return super.onStartCommand(intent, flags, startId);
   }
		
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);	// 24 hours in milliseconds
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// For a null filename, broadcastError leaves the filename extra out.
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns and wins even if a playlist
					// was produced.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so a receiver can fetch the playlist
							// through getCurrentPlaylist by the id it receives.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a setCurrentPlaylist call during expansion does not change
				// the playlist being expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// The four resource ids name parallel string arrays; a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand == null) {
						playlist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistBuilder == null) {
								playlist = null;
							} else {
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.link = playlistToExpand.link;
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.imageUrl = playlistToExpand.imageUrl;
								// The original's folder becomes the expander's fileName.
								playlistBuilder.fileName = playlistToExpand.folder;
								playlist = playlistBuilder.expand(tracks, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// An expander cancelled from the main thread may still return a result; it is
					// discarded here.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						playlist = null;
					}
					// Three outcomes: already reported by the early cancelled branch, cancelled
					// during expansion, or plain failure.
					if (playlist == null) {
						if (status == PlaylistStatus.CANCELLED_EXPANDING) {
							// Already reported by the cancelled branch above.
						} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist becomes the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs on this same worker thread, so status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without error or cancellation and is fresh;
	 * otherwise it returns null with status set to explain why, except after a cancel, where
	 * status stays LOADING and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long fileAge = now - playlistFile.timestamp;
					// maxAgeMillis of 0 or less accepts any age, and a timestamp in the future
					// counts as stale. For example, with the 86,400,000 ms default, a file stamped
					// 90,000,000 ms ago gives fileAge above the maximum, so it is STALE and null
					// is returned.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, so a missing file is reported as NOT_FOUND rather
				// than as a generic load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to playlistFile so onDestroy can see it; onDestroy skips the cancel while
			// status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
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
	 * Every status change goes to both the field and the preferences, so the static helpers
	 * reflect the latest step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a reader that checks right
				// after setStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a current constant name, as after renaming one.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These checks read the last stored status, which stays at LOADING, EXPANDING or SAVING until
	 * the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStoredStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStoredStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStoredStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461569_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed and whether it was cancelled;
		// filename and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ string.
	 */
	public static String getActionPrefix() {
		return THIS_CLASS_NAME + ".";
	}
	
}
