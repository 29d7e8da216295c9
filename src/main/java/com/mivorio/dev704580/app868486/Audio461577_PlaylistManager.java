/*
 * Runs playlist jobs (load from a file, expand with item data from string-array resources, save to
 * a file, cancel) as intents on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Each job records its progress through setStatus, which writes both the
 * in-memory field and SharedPreferences, so the static readers can query it without binding. A
 * loaded or expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE
 * intents read it from there, so LOAD or an explicit setCurrentPlaylist must come first. CANCEL is
 * handled on the main thread by flagging the worker's loader and expander.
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

public class Audio461577_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461577.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";

	// Name for the SharedPreferences that will hold the playlist status.
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461577.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by CANCEL and read on the worker thread. Nothing here clears it, so
     * it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty,
	 * and the next instance's EXPAND or SAVE can find it.
	 */
	private static Playlist currentPlaylist = null;

		/**
		 * Held in fields so that onStartCommand and onDestroy can cancel the job the worker thread
		 * is running; savePlaylist reuses loader for saving.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;

    static void setCurrentPlaylist(Playlist current)
    {
        Audio461577_PlaylistManager.currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio461577_PlaylistManager.currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio461577_PlaylistManager()
	{
		super("Audio461577_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts keep the results inside the app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread and may overlap a job still running on the worker thread, which is
	 * why cancellation goes through the shared loader and expander.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader!= null && ( loader.isLoading() || loader.isSaving() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here so that it takes effect while onHandleIntent() is still busy.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still passed on here, so it is queued, and onHandleIntent ignores
		// it once it reaches the front.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
	 * queued behind an EXPAND waits for it to finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit defaults to 86,400,000 ms (24 × 3600 × 1000), one day;
				// loadIntent sends 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

				Playlist current = null;

				if (filename != null && !"".equals(filename))
				{
					current = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, so a CANCEL that arrived mid-load overrides
					// whatever loadPlaylist produced.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (current != null)
					{
                        // Broadcast no errors, but Playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = current;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, current.id);
                        broadcaster.sendBroadcast(broadcast);
					}
					else
					{
						// No errors, but no Playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without any attempt to
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Playlist from the previous load or expand.
				Playlist current = currentPlaylist;
				if (current != null)
				{
					String existingPlaylistId = current.id;

					// Resources containing item data
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Optionally save the expanded playlist to a file.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string is excluded here; savePlaylist separately rejects a
					// null filename and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expanding, so a CANCEL or onDestroy
							// during expand() can reach it.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null)
							{
								// Each of the four extras must name a string-array resource,
								// because getStringArray throws Resources.NotFoundException for an
								// id it cannot resolve, such as the default 0.
								String[] filesIn = resources.getStringArray(filesResId);
								String[] titlesIn = resources.getStringArray(titlesResId);
								String[] descriptionsIn = resources.getStringArray(descriptionsResId);

								String[] trackTypesIn = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the metadata of the current one;
								// only the items come from the resources.
								expander.description = current.description;
								expander.author = current.author;
								expander.imageUrl = current.imageUrl;
								expander.category = current.category;
								expander.link = current.link;
								expander.fileName = current.folder;
								playlist = expander.expand(filesIn, titlesIn, descriptionsIn, trackTypesIn).getPlaylist();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist produced by a
					// cancelled expander is discarded and currentPlaylist stays unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

	                    // Broadcast Playlist.
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Replaces the playlist the expansion started from, so a later SAVE writes
	                    // the expanded version.
	                    currentPlaylist = playlist;
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcaster.sendBroadcast(broadcast);

						// Saving runs after the EXPANDED broadcast, so receivers get the playlist
						// even if the save fails. The stored status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, for example before any load, ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the file was read and is fresh; otherwise it returns null and
	 * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). If the loader was cancelled
	 * without an error, status stays LOADING, and the caller then reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{

		Playlist current = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the file's age.
				long currTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasError())
				{
					final long millisSinceSave = currTimeMillis - loader.timestamp;
					// A non-positive limit skips the check. With the default one-day limit, a file
					// saved 90,000,000 ms ago is stale, one saved 1,000 ms ago is fresh, and a
					// timestamp in the future (negative age) is also treated as stale.
					if (maxAgeMillis > 0 && (millisSinceSave < 0 || millisSinceSave > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						current = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The player is told about the new playlist before the LOADED broadcast
						// goes out.
						AudioService.onPlaylistLoaded(current);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass; a missing
				// file is reported separately from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return current;
	}

	/**
	 * Reports success with SAVED and a saved broadcast and returns early. Every other path falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a previous load, so from here on onDestroy and CANCEL act
			// on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return; // Success
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// No playlist to save
		// No filename to save it to
		// Exception thrown
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	////////////////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus newStatus)
	{
		// Written to memory and to preferences together, so broadcasts sent by this instance and
		// the static readers agree.
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	/**
	 * commit() writes synchronously, so the value is on disk before the job goes on and any
	 * broadcast is sent.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it reflects the last job even after the service has stopped;
	 * UNKNOWN if no job has ever stored one.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);

		// LOADING and EXPANDING stay stored until the job's next setStatus, so these checks are
		// true only while a job is between those steps.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	////////////////////////////////////////////////////////////////////////////////

	static Intent loadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Audio461577_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	////////////////////////////////////////////////////////////////////////////////

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status gives receivers the reason, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		// Only the identifiers the caller knows are added, so receivers must handle either extra
		// being absent.
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Actions, broadcasts and the preferences name are all built on this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
