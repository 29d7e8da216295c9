/*
 * Runs playlist jobs on a background worker thread. onHandleIntent takes each LOAD, EXPAND or SAVE
 * intent in turn, sets a status value, reports the outcome to in-process receivers through
 * LocalBroadcastManager, and keeps the result in the static currentPlaylist. LOAD reads a saved
 * playlist through a PlaylistLoader and rejects it when it is older than the allowed age. EXPAND
 * builds a larger playlist from string-array resources and can then save it, and SAVE writes
 * currentPlaylist to a file. Every status change is also written to shared preferences so the
 * static helpers can read it, and CANCEL is caught in onStartCommand before it is queued.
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

public class Audio459781_PlaylistManager extends IntentService
{
	private static final String PFX = "com.mivorio.dev704580.app868486.Audio459781.";
	public static final long DFLT_PLAYLIST_LIFETIME_HOURS = 24;
	/**
	 * 24 hours times 3,600,000 ms per hour gives 86,400,000 ms, the age limit used when a LOAD
	 * intent has no max-age extra.
	 */
	public static final long DFLT_PLAYLIST_LIFETIME_MILLISECS = DFLT_PLAYLIST_LIFETIME_HOURS * 60 * 60 * 1000;
	
	public static final String SHARED_PREFERENCES_NAME = PFX + "PlaylistManager";
	
	public static final String ACTION_PREFIX = PFX + "PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX = PFX + "PlaylistManager.broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Preference key under which updateStatus stores the status name and from which getStatus
	 * reads it back.
	 */
	public static final String KEY_STATUS = "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with package code
	 * through the accessors below; LOAD and EXPAND replace it on success and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio459781_PlaylistManager()
	{
		super("Audio459781_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so only loads and expansions are marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs queued intents one at a time, so a CANCEL handled in onHandleIntent
		// would wait behind the job it should stop; checking here on the main thread reaches the
		// running loader or expander at once, and the intent still goes to super, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, while a missing extra gives the 24-hour default.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DFLT_PLAYLIST_LIFETIME_MILLISECS);
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any of the three sources wins over the load result: status
					// becomes CANCELLED_LOADING, and a returned playlist is neither stored in
					// currentPlaylist nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent data = new Intent();
								data.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								data.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								data.putExtra(EXTRA_FILENAME, filename);
								data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(data);
							}
						}
						else
						{
							// The most recent attempt to load a playlist 
							// wasn't successful.
							Intent data = new Intent();
							data.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds the reason set in loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							data.putExtra(EXTRA_STATUS, status.name());
							data.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(data);
						}
					}
				}
				else
				{
					// For some reason a valid filename wasn't provided.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;
					// Each id defaults to 0 when absent; all four name the string arrays handed to
					// the expander, so callers must supply every one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only with the flag set and a name that is not empty; a
					// null name passes this test and is then turned away by savePlaylist with
					// ERROR_SAVING.
					boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Catches a CANCEL that arrived before expansion began; the early return skips
					// all result handling below.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						// Now we've got everything we need, expand the playlist
						if (sourcePlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(
										sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null)
								{
									String[] fileArray = res.getStringArray(filesResId);
									String[] titleArray = res.getStringArray(titlesResId);
									String[] descArray = res.getStringArray(descResId);
									String[] trackTypeArray = 
											res.getStringArray(trackTypesResId);
									
									// Copy the current playlist's details to the expander.
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;
									expander.fileName = sourcePlaylist.folder;
									
									// Now expand the playlist.
									expandedPlaylist = expander.expand(fileArray, titleArray, 
											descArray, trackTypeArray).getPlaylist();
								}
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent data = new Intent();
							data.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							data.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							data.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(data);
						}
						// Saving runs afterwards on the same worker thread, so the SAVED or error
						// broadcast is sent after PLAYLIST_EXPANDED.
						if (mustSave)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// We weren't able to expand the current playlist, for 
						// some reason.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There's no current playlist.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and the saved copy is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
	 * except a cancel without error, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					// With the default limit of 86,400,000 ms and a copy saved 25 hours earlier,
					// age is 90,000,000 ms, so the result is STALE and null; a negative age, from
					// a timestamp later than now, is also STALE unless the limit is 0 or less.
					long age = now - loader.timestamp;

					// A maxAgeMillisecs value of 0 means "load from the local cache 
					// regardless of how long ago it was saved".
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						
						// Called as soon as a fresh playlist is built, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, kept apart from other IO failures,
				// which become ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success is the only early return: a null playlist, a null or empty filename, or an
	 * IOException from save all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null
				&& !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy and onStartCommand can reach this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status, read by the broadcasts, and the persisted copy, read by
	 * getStatus, in step; update before broadcasting, since EXTRA_STATUS takes the status field.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the status is stored before
		// the worker moves on.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it answers from any context even while the service is
	 * stopped; UNKNOWN comes back when nothing is stored, and valueOf throws if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, so the saved copy is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio459781_PlaylistManager.ACTION_LOAD, null, context, 
				Audio459781_PlaylistManager.class);
		intent.putExtra(Audio459781_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio459781_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Receivers learn the reason from EXTRA_STATUS, the current status; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
