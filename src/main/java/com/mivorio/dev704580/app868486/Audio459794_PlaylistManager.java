/*
 * Runs playlist jobs in the background on request by intent: it loads a playlist file and checks
 * its age, builds a playlist from four string-array resources, and saves the current playlist.
 * onHandleIntent picks the job by the intent action, and each step records a PlaylistStatus in
 * private shared preferences so that other components can poll it through the static queries.
 * Results go out as local broadcasts, and a successful load or expand becomes the static current
 * playlist. CANCEL is acted on in onStartCommand on the main thread, through the volatile fields
 * that the worker thread also uses.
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

public class Audio459794_PlaylistManager extends IntentService {
	/**
	 * The action strings compared in onStartCommand and onHandleIntent all begin with this prefix
	 * followed by "action.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.";
	}

	/**
	 * Last value passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread, and the broadcast helpers send its name.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Each load or save replaces this with a new loader, so CANCEL and onDestroy can reach the one
	 * that is working now.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Each expansion replaces this, so CANCEL and onDestroy can cancel the one in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * The most recently loaded or expanded playlist. Don't rely on this playlist surviving in memory for too long. Check for null instead.
	 */
	private static Playlist currentPlaylist;

	/** local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * @param playlist
	 *            (nullable)
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return The most recently loaded or expanded playlist. <b>Note:</b> Check for null!
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio459794_PlaylistManager() {
		super("Audio459794_PlaylistManager");
		// UNKNOWN here is only in memory. Nothing is written to preferences until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()	{
		// While status is SAVING the loader is left alone, so a write in progress finishes. In any
		// other status a loader that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService handles queued intents one at a time on a worker thread, so a CANCEL
			// sent during a long load would wait behind it. Checking here on the main thread flags
			// the running loader or expander at once.
			if ("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The superclass also queues the intent, so CANCEL later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlist_id, action;
		long maxage;
		boolean save;
		int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
		String[] files, titles, descriptions, track_types;
		Playlist playlist;
		Resources res;

		if (intent != null) {
			action = intent.getAction();

			if ("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.LOAD".equals(action)) {
				// Status is written first so that pollers see LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");

				// Defaults to 1000*60*60*24 = 86,400,000 ms (one day) when the extra is missing.
				// createLoadIntent always sends 0, which turns the age check off.
				maxage = intent.getLongExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);

				// A null filename leaves FILENAME out of the error broadcast, while an empty one
				// is sent as is.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxage);

				// Cancellation wins over the result: a playlist that did load is still dropped and
				// reported as an ERROR broadcast with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Status here is whatever loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING, and the NOT_LOADED broadcast carries it.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist set earlier by a load or an expand, which supplies
				// the id and metadata.
				playlist = getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlist_id = playlist.id;

				// Each resource id is 0 when its extra is missing.
				files_res_id = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
				titles_res_id = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptions_res_id = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				track_types_res_id = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty check, so save can be true, but
				// savePlaylist then rejects the null with ERROR_SAVING.
				save = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A CANCEL that arrived while this intent waited in the queue skips expansion
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					playlist = null;
					return;
				} else if ((res = getResources()) != null) {
					// Stored in the field before expand runs, so a CANCEL during expansion can
					// reach it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (expander != null) {
						files = res.getStringArray(files_res_id);
						titles = res.getStringArray(titles_res_id);
						descriptions = res.getStringArray(descriptions_res_id);
						track_types = res.getStringArray(track_types_res_id);

						// Metadata comes from the current playlist, and the expander's fileName
						// takes the playlist's folder.
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;
						expander.link = playlist.link;
						expander.fileName = playlist.folder;

						playlist = expander.expand(files, titles, descriptions, track_types).getPlaylist();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// Cancellation is checked before the result, so any playlist produced by a
				// cancelled expander is discarded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told first, then the broadcast also sets the current
					// playlist. Saving comes last, so the final status is SAVED or ERROR_SAVING
					// rather than EXPANDED.
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(playlist);

					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if ("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist. A null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * @param file_name
	 * @param max_age_millisecs
	 *            How old the file can be before the output is considered stale.
	 * @return New playlist or null if error.
	 */
	private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
		Playlist playlist = null;
		long now, age;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				now = System.currentTimeMillis();

				// A missing file throws FileNotFoundException, which becomes NOT_FOUND. Other IO
				// failures become ERROR_LOADING.
				loader.load(this, file_name);

				// A cancelled load returns null without setting a new status. A failed load sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {

					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age 90,000,000 is larger, so status is STALE and null is returned. A
					// negative age (a future timestamp) is also stale, and a max age of 0 or less
					// skips the check.
					age = (now - loader.timestamp);

					if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A playlist object is created only for fresh data. It becomes the current
						// playlist later, in broadcastPlaylistLoaded.
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Only the status is set. The caller sees null and sends NOT_LOADED with
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the playlist under the given file name.
	 * 
	 * @param playlist_to_save
	 * @param file_name
	 */
	private void savePlaylist(Playlist playlist_to_save, String file_name) {
		if ((playlist_to_save == null) || (file_name == null) || ("".equals(file_name))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file_name, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist replaces the field. Because status is already
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist_to_save);

			if (loader != null) {
				try {
					loader.save(this, file_name);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(file_name);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file_name, null);
				}
			}
		}
	}

	/**
	 * Save status to preferences so that other components can read it.
	 * 
	 * @param s
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is updated before the preference write, so broadcasts sent afterwards carry
		// this status.
		status = s;

		saveStatus("STATUS", status);
	}

	/**
	 * Save playlist status as a string to our private preferences.
	 * 
	 * @param key
	 * @param s
	 */
	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = this.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes before returning, so a loadStatus call that follows reads the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * @return Last status saved or UNKNOWN if none was saved.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus s;
		SharedPreferences prefs;

		s = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// The status is stored as the enum name and turned back with valueOf. UNKNOWN is
			// returned when the key was never written.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	/**
	 * These queries read preferences, not the field, so any component with a context can call them
	 * without the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s;

		s = loadStatus(context);

		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s;

		s = loadStatus(context);

		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String file_name) {
		Intent i;

		i = new Intent("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.action.LOAD", null, context,
				Audio459794_PlaylistManager.class);

		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", file_name);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Broadcast that the playlist has been saved.
	 * 
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a playlist has been loaded, and make it the current playlist.
	 * 
	 * @param filename
	 * @param result
	 *            (nullable)
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist result) {
		Intent broadcast;

		if (result != null) {
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// get this result.
			setCurrentPlaylist(result);

			broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", result.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcast that a playlist was not loaded, along with the current status (for example a not found or stale playlist).
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn the reason from this, for example STALE or NOT_FOUND.
		broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a playlist has been expanded, and make it the current playlist.
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast;

		if (playlist != null) {
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcast about an error, along with the current status.
	 * 
	 * @param filename
	 *            (nullable)
	 * @param playlist_id
	 *            (nullable)
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());

		// Null values are left out, so receivers must check whether these extras are present.
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlist_id != null) {
			broadcast.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
}
