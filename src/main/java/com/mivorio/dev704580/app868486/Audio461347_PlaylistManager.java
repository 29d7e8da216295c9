/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in the
 * volatile status field and written to SharedPreferences, so other components can read it through
 * the static getStatus helpers. A static currentPlaylist links the steps: a successful load or
 * expand replaces it, and expand and save read it, so an expand needs a loaded or set playlist
 * first. Cancel requests are handled at once in onStartCommand on the main thread. That code flags
 * the shared loader and expander, which onHandleIntent checks after each step.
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

public class Audio461347_PlaylistManager extends IntentService
{
	/**
	 * Both the action names and the broadcast names begin with this prefix, which getActionPrefix
	 * hands out.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that persistStatus writes and getStatus reads.
	 */
	private static final String SERVICE_ID = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager";
	private static final String PERSISTENT_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio461347_PlaylistManager()
	{
		super("Audio461347_PlaylistManager");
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
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load or save begun while status is not
		// SAVING is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel is acted on here because onHandleIntent handles queued intents in order, so a
			// queued cancel would only run after the load or expand it is meant to stop.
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
		
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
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
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, 24 hours, used only when the extra is missing;
				// createLoadIntent always sets 0, which turns the age check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				Playlist playlist = null;
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// loadPlaylist returns null on cancel without setting a status, so
					// cancellation is checked first; expander may be left over from an earlier
					// EXPAND handled by this instance.
					if (cancelled || (loader != null  && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
					    	i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
					    	i.putExtra(EXTRA_FILENAME, filename);
					    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						// A null playlist without a cancel leaves status as STALE, NOT_FOUND,
						// or ERROR_LOADING. The status name lets
						// receivers tell these apart.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	i.addCategory(Intent.CATEGORY_DEFAULT);
				    	i.putExtra(EXTRA_STATUS, status.name());
				    	i.putExtra(EXTRA_FILENAME, filename);
				    	broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
				// here.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// True only when the flag extra is true and the filename is not the empty string;
				// a missing filename still passes, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterLoading = !("".equals(intent.getStringExtra(EXTRA_FILENAME))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME); 

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else
				{
					if (unexpandedPlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// Kept in the field so a cancel or onDestroy can stop it while expand
							// runs.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Playback state and metadata are copied over so the expanded
								// playlist keeps the index, position and modes of the one it
								// replaces; the folder becomes fileName.
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expander.currentIndex = unexpandedPlaylist.getCurrentIndex();
								expander.currentPosition = unexpandedPlaylist.currentPosition;
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;
								expander.fileName = unexpandedPlaylist.folder;
								
								final Playlist.PlaylistExpander expanded = 
									expander.expand(files, titles, descriptions, trackTypes);
								playlist = expanded.getPlaylist();
							}
						}
					}
				}

				// A cancel during expand yields CANCELLED_EXPANDING rather than being taken as a
				// failed expansion.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				else
				{
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, and this happens before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcaster.sendBroadcast(i);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see it before
						// PLAYLIST_SAVED or the save error, and status moves on from EXPANDED to
						// SAVING.
						if (saveAfterLoading)
						{
							savePlaylist(playlist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing - already handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand can set it to CANCELLED during load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Null is returned. An error sets ERROR_LOADING; a cancel leaves status to the caller.
				if (loader.isCancelled() || loader.hasError())
				{
					// Error or cancelled - null is returned to indicate this
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					final long age = now - loader.timestamp;
					
					// A non-positive maxAge skips the check; a negative age means the timestamp
					// lies in the future and is also stale. Example: maxAge 86,400,000 and a file
					// saved 25 hours ago gives age 90,000,000, so STALE and null are returned.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
				    	// AudioService is told before onHandleIntent sends the LOADED broadcast.
				    	AudioService.onPlaylistLoaded(playlist);
					}		
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader in the field; while status is SAVING, onDestroy leaves it
		// alone.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Each change is also committed synchronously to preferences, so a status read from another
	 * component matches the latest step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PERSISTENT_STATUS, status);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(SERVICE_ID, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
            	editor.putString(key, status.name());
            	editor.commit();
            }
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SERVICE_ID, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PERSISTENT_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PERSISTENT_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 means a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio461347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	private void broadcastSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the field, so callers set the status before broadcasting.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (fileName != null)
    	{
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	
    	if (playlistId != null)
    	{
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
