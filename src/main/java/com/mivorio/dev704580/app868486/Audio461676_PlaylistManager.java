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
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread. Results go out as
 * local broadcasts, and the status is also stored in SharedPreferences so that getStoredStatus can
 * read it from other components.
 */
public class Audio461676_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461676.PlaylistManager"; // used for saving status info via SharedPrefs 
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These are built from getActionPrefix(), a method returning a literal, so the order of these
	 * static initializers does not matter.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and can be read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // only valid shortly after a load or expand - do not use if it's null! not persisted

	public Audio461676_PlaylistManager()
	{
		super("Audio461676_PlaylistManager");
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

		// Get the local broadcast manager 
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If long-running task is still running then cancel it 
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel task if user no longer wants to load/expand the playlist 
		if(intent != null)
		{
			final String action = intent.getAction();

			// Cancel is handled here because the worker thread is busy with the running task. The
			// intent still goes to super, so it is queued and later ignored in onHandleIntent.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
 			    final Playlist.PlaylistExpander expander = this.expander; // make local var so other threads don't change while we update 
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 h. createLoadIntent passes 0, which turns the age check off in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				// Load playlist
				if(filename == null || "".equals(filename))
				{
					// We got an invalid filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Stop here if the load or an expansion was cancelled
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status name is sent so receivers can tell STALE or NOT_FOUND apart from
				// other outcomes.
				if(playlist == null)
				{
					// Didn't load a playlist
					final Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					completedIntent.putExtra(EXTRA_STATUS, status.name());
					completedIntent.putExtra(EXTRA_FILENAME, filename); 
		    		localBroadcastManager.sendBroadcast(completedIntent);
					return;
				}

				if(playlist != null)
				{
					// Set the playlist as our "current" object
					final Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					// Assigned before broadcasting, so receivers calling getCurrentPlaylist see
					// this playlist.
					currentPlaylist = playlist;
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		localBroadcastManager.sendBroadcast(completedIntent);
				}
			} 
			else
			{
				if(ACTION_EXPAND.equals(action))
				{
					updateStatus(PlaylistStatus.EXPANDING);

					// The static field can be replaced by setCurrentPlaylist from another thread.
					final Playlist playlist = currentPlaylist; // make local so it doesn't change on us 
					if(playlist == null)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					final String playlistId = playlist.id; 

					// Expand playlist 

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int extTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int extDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int extTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so shouldSave can be true and
					// savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if(cancelled)
					{
						// They've indicated they don't want to see the results 
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null)
							{
								final String[] fileNames = resources.getStringArray(filesResId); 
								final String[] externalTitles = resources.getStringArray(extTitlesResId);
								final String[] externalDescriptions = resources.getStringArray(extDescriptionsResId);
								final String[] externalTrackTypes = resources.getStringArray(extTrackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;

								expander.link = playlist.link;
								expander.fileName = playlist.folder;
								expandedPlaylist = expander.expand(
										fileNames,
										externalTitles,
										externalDescriptions,
										externalTrackTypes).getPlaylist();
							}
						}
					}

					// Return right away if they've indicated they don't want to see the results 
					if(expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);

						// Let the AudioService know the playlist was expanded 
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Broadcast that we're done
						if(expandedPlaylist != null)
						{
							final Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// Replaced before broadcasting, so receivers fetch the expanded
							// playlist by getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		localBroadcastManager.sendBroadcast(completedIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so listeners get the result
						// before the file write.
						if(shouldSave)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else if(ACTION_SAVE.equals(action))
				{
					// With SAVING set, onDestroy leaves the loader running.
					updateStatus(PlaylistStatus.SAVING);

					// Save playlist
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} 
				else if(ACTION_CANCEL.equals(action))
				{
					// do nothing -- handled in onStartCommand
				}
			}
		}
	}

	/**
	 * Load a saved playlist
	 * @param filename - file to load the playlist from
	 * @param maxAgeMillisecs - use existing playlist only if it's younger than this 
	 * @return A Playlist object or null if it couldn't be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try 
			{
				// Taken before the load, so the time spent loading doesn't count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Make sure we weren't cancelled and the load didn't fail 
				if(!loader.isCancelled() && !loader.hasError()) 
				{
					long loadAgeMillisecs = now - loader.timestamp;
					// maxAgeMillisecs <= 0 disables the check. A negative age, meaning the saved
					// timestamp is in the future, counts as stale. Example: with a max of
					// 86400000, a copy saved 25 h ago has age 90000000 and is stale.
					if(maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs))
					{
						// Playlist is stale -- don't return it
						updateStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// Update the AudioService with the playlist that was just loaded 
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(!loader.isCancelled())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) 
			{
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				// Couldn't read the file
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Save a Playlist object to a file. Broadcast an error if it can't be saved
	 * @param playlist - Playlist to save 
	 * @param filename - file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);

			// Replaces the field, which is what onDestroy checks together with the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;

			try 
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// Broadcast to anyone who cares and return
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				// Couldn't write the file
				e.printStackTrace();
			}
		}

		// error saving playlist
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// Reached on a null or empty playlist or filename, or on an IOException. A null filename
		// is left out of the broadcast.
		broadcastError(filename, null);
	}
	
	/**
	 * Helper method for updating the status both locally and in the prefs so other activities/services have access to it. 
	 * @param status - status
	 */
	private void updateStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	/**
	 * Helper method for saving prefs into the prefs store 
	 * @param name preferences name
	 * @param status status
	 */
	private void saveStatusPref(String name, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit(); 
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit() writes synchronously, so getStoredStatus sees the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(PREF_STATUS))
			{
				final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for an unknown name, so renaming a
				// PlaylistStatus constant breaks statuses that are already stored.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 accepts the saved copy however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio461676_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename); 
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastSaved(String filename)
	{
		final Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		completedIntent.putExtra(EXTRA_FILENAME, filename); 
		localBroadcastManager.sendBroadcast(completedIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		// The status is always included. Filename and playlist id are added only when non-null.
		completedIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			completedIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(completedIntent);
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.";
	}
}
