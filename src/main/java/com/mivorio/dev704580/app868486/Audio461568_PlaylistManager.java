/*
 * An IntentService that loads a playlist file, expands the current playlist from four string-array
 * resources, and saves a playlist, running these one at a time on its worker thread. The latest
 * successful load or expand result is kept in the static currentPlaylist, which EXPAND reads and
 * which SAVE writes. So EXPAND and SAVE need an earlier LOAD or a setCurrentPlaylist call. Each
 * step records a PlaylistStatus in a volatile field and in SharedPreferences, which readStatus and
 * the is* helpers read back. Outcomes go out as local broadcasts, while CANCEL is handled in
 * onStartCommand so it reaches the job already running.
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

public class Audio461568_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot; it prefixes the action and broadcast names and, with the dot removed, names
	 * the SharedPreferences file.
	 */
	private static final String PREFIX = "com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.";

	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * These extra keys do not start with PREFIX, so they cannot be built from getPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared through the package-level getter
	 * and setter; this class replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio461568_PlaylistManager()
	{
		super("Audio461568_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, so a save in progress is not flagged as
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onHandleIntent runs queued intents serially, so a CANCEL handled there would wait
			// behind the job it means to stop; the intent still goes to super below, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default = 1 day (24 hours)

				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel from the flag, the loader or the expander counts; the status then
					// becomes CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is only replaced on success; a stale, missing or
							// failed load keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the playlist left by the last load or expand; with none, the
				// result is ERROR_EXPANDING with neither id in the broadcast.
				Playlist unexpanded = currentPlaylist;
				boolean save = false;
				if (unexpanded != null)
				{
					// A missing id stays 0, which getStringArray cannot resolve, so it throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name also reaches this line, since "".equals(null) is false; a save
					// then fails in savePlaylist and broadcasts ERROR_SAVING.
					if (!"".equals(fileName)) save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						playlist = null;
						return;
					}
					else if (unexpanded != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist inherits these fields from the unexpanded
								// one; its folder is passed on as the expander's fileName.
								expander.link = unexpanded.link;
								expander.guid = unexpanded.guid;
								expander.headers = unexpanded.headers;
								expander.playMethod = unexpanded.playMethod;
								expander.author = unexpanded.author;
								expander.imageUrl = unexpanded.imageUrl;
								expander.description = unexpanded.description;
								expander.fileName = unexpanded.folder;

								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Caches the expanded playlist before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// This runs after the EXPANDED broadcast has gone out, so a failed save
						// sends a separate error broadcast afterwards.
						if (save)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded.id);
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

				// A null currentPlaylist or file name makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it loads without error and is fresh; for stale, not found or
	 * failed loads it sets the status and returns null. On cancel it leaves LOADING in place for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasError())
				{
					if (loader.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// With a limit of 86400000 and a timestamp 90000000 ms old, age exceeds the limit
				// and the result is STALE with null. A timestamp in the future gives a negative
				// age, which is also STALE, and a limit of 0 accepts any age.
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing and stores it in the field so a cancel can
	 * reach it. Success ends in SAVED with a saved broadcast. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// Set again because the EXPAND path calls this directly, and onDestroy checks SAVING
			// to spare the loader.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy read by readStatus
	 * stay the same.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(STATUS))
			{
				value = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Reads the stored status, so it can be used from any ContextWrapper without a reference to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Audio461568_PlaylistManager.ACTION_LOAD, null, context, Audio461568_PlaylistManager.class);
		intent.putExtra(Audio461568_PlaylistManager.EXTRA_FILENAME, fileName);
		// By default pre-existing playlist files are NOT considered expired (i.e. 0 max age)
		intent.putExtra(Audio461568_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries the current status field, so callers must call setStatus before this; a null name or
	 * id is left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The value includes the trailing dot.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
}
