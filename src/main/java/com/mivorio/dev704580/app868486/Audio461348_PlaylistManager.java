/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Results pass through the static currentPlaylist, which LOAD and
 * EXPAND replace and SAVE reads, and through local broadcasts whose actions start with
 * BROADCAST_TAG. Each status change goes through setStatus, which also persists it so readStatus
 * and the is* helpers can report progress from any Context. CANCEL is handled in onStartCommand on
 * the main thread by setting volatile state that the worker checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio461348_PlaylistManager extends IntentService
{
	// Broadcast action tags
	private static final String BROADCAST_TAG				= "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.";
	/**
	 * Each action tag begins with the string getActionPrefix returns, and onHandleIntent
	 * dispatches on an exact match with one of them.
	 */
	public static final String		LOAD_ACTION_TAG               = "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.LOAD";
	public static final String		EXPAND_ACTION_TAG             = "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.EXPAND";
	public static final String		SAVE_ACTION_TAG               = "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.SAVE";
	public static final String		CANCEL_ACTION_TAG             = "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.CANCEL";
	/**
	 * These suffixes are appended to BROADCAST_TAG, so a receiver must register for the full
	 * string, for example BROADCAST_TAG + "ERROR".
	 */
	private static final String	PLAYLIST_LOADED_TAG           = "PLAYLIST_LOADED";
	private static final String	PLAYLIST_NOT_LOADED_TAG       = "PLAYLIST_NOT_LOADED";
	private static final String	PLAYLIST_EXPANDED_TAG         = "PLAYLIST_EXPANDED";
	private static final String	PLAYLIST_SAVED_TAG            = "PLAYLIST_SAVED";
	private static final String	ERROR_TAG                     = "ERROR";

	// Intent extra tags
	public static final String		FILENAME_EXTRA_TAG            = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String	PLAYLIST_ID_EXTRA_TAG         = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		FILES_RES_ID_EXTRA_TAG        = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	public static final String		TITLES_RES_ID_EXTRA_TAG       = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		DESCRIPTIONS_RES_ID_EXTRA_TAG = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		TRACK_TYPES_RES_ID_EXTRA_TAG  = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		MAX_AGE_MILLISECS_TAG         = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String		SAVE_AFTER_EXPANDING_EXTRA_TAG= "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name(), so receivers can tell a STALE result from NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private static final String	STATUS_EXTRA_TAG              = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";

	// Used for State tracking in SharedPreferences
	private static final String PREFS_NAME 						= "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager";
	private static final String STATUS_KEY							= "STATUS";

	public static String getActionPrefix()
	{
		// Equals BROADCAST_TAG without its "broadcast." ending and is also the start of every
		// action tag.
		return "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a single service instance and the package-level accessors can read or
	 * replace it between jobs.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and only ever to true in this class, so once set it marks every
	 * later LOAD as cancelled and makes every later EXPAND return early.
	 */
	private volatile boolean cancelled;

	public Audio461348_PlaylistManager()
	{
		super( Audio461348_PlaylistManager.class.getSimpleName() );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the LocalBroadcastManager that broadcasts within the application
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Testing status as well as the loader keeps a running save from being cancelled, because
		// savePlaylist sets SAVING before it starts writing.
		if ( status != PlaylistStatus.SAVING && storage != null && ( storage.isLoading() || storage.isSaving() ) ) {
			// Only cancel loading, NOT saving
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			// Always cancel expanding
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs queued intents one at a time on its worker thread, so CANCEL must act
		// here to reach a job that is already running.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( CANCEL_ACTION_TAG.equals( action ) ) {
				cancelled = true;
				if ( storage != null ) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expander != null ) {
					expander.cancel();
				}

				// stopSelf() with no start id asks the service to stop even if other intents are
				// queued, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( LOAD_ACTION_TAG.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( FILENAME_EXTRA_TAG );
				// The default is 86,400,000 ms; a value of 0 turns off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra( MAX_AGE_MILLISECS_TAG, 1000*60*60*24 ); // Default to 24 hours
				if ( filename != null && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast even if a playlist came back.
					if ( cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					} else if ( playlist == null ) {
						// A null playlist without cancellation leaves the reason (STALE, NOT_FOUND
						// or ERROR_LOADING) in status, which goes out with the broadcast.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_TAG + PLAYLIST_NOT_LOADED_TAG);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA_TAG, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA_TAG, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_TAG + PLAYLIST_LOADED_TAG);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA_TAG, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_TAG, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename,null);
				}
			} else if ( EXPAND_ACTION_TAG.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = currentPlaylist;
				if ( playlist != null ) {
					String playlistId = playlist.id;
					// All four ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResourceId = intent.getIntExtra( FILES_RES_ID_EXTRA_TAG, 0 );
					int titlesResourceId = intent.getIntExtra( TITLES_RES_ID_EXTRA_TAG, 0 );
					int descriptionsResourceId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA_TAG, 0 );
					int trackTypesResourceId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA_TAG, 0 );
					String filename = intent.getStringExtra( FILENAME_EXTRA_TAG );
					// A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
					// set, savePlaylist then rejects it and reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA_TAG, false);

					Playlist newPlaylist = null;
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else if ( playlist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-expansion; the
							// metadata is copied from the current playlist.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if ( expander != null ) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expander.fileName = playlist.folder;
								Playlist.PlaylistExpander expanded = expander.expand( files, titles, descriptions, trackTypes );
								newPlaylist = expanded.getPlaylist();
							}
						}
					}

					// Cancellation during expand takes priority over any playlist it returned.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( newPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is notified before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded( newPlaylist );
						if ( newPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_TAG + PLAYLIST_EXPANDED_TAG );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra( PLAYLIST_ID_EXTRA_TAG, newPlaylist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						// Saving runs after the EXPANDED broadcast, and savePlaylist sends its own
						// saved or error broadcast.
						if ( doSave ) {
							savePlaylist( newPlaylist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( SAVE_ACTION_TAG.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra( FILENAME_EXTRA_TAG );
				savePlaylist( playlist, filename );
			} else if ( CANCEL_ACTION_TAG.equals( action ) ) {
				// This is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;

		// Assigned to the field before load so a CANCEL or onDestroy on the main thread can mark
		// it cancelled while it reads.
		storage = new Playlist.PlaylistLoader();
		if ( storage != null ) {
			try {
				// The time is taken before the load, so the time the load takes does not count
				// toward the age.
				long now = System.currentTimeMillis();
				storage.load( this, filename );

				if ( !storage.isCancelled() && !storage.hasError() ) {
					long age = now - storage.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge
					// and the playlist is STALE; a timestamp in the future gives a negative age
					// and is also STALE.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
						// Too old
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = storage.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				} else if ( storage.hasError() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	private void savePlaylist( Playlist newPlaylist, String filename )
	{
		if ( newPlaylist != null && filename != null && !"".equals( filename ) ) {
			// Set again here because the EXPAND path calls this method while status is EXPANDED.
			setStatus( PlaylistStatus.SAVING );
			// Replacing the field lets onDestroy see this save, and the SAVING status keeps
			// onDestroy from cancelling it.
			storage = new Playlist.PlaylistLoader( newPlaylist );
			if ( storage == null ) {
				return;
			}
			try {
				storage.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException; success returns
		// early above.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		persistStatus( STATUS_KEY, status );
	}

	private void persistStatus( String key, PlaylistStatus value )
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( key, value.name() );
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit(); // Commit to storage
			}
		}
	}

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( settings != null && settings.contains( STATUS_KEY ) ) {
			// Stored names come only from persistStatus via name(), so valueOf finds a matching
			// constant.
			value = PlaylistStatus.valueOf( settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}
		return value;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent( Context context, String filename )
	{
		// An explicit intent aimed at this service class.
		Intent intent = new Intent( LOAD_ACTION_TAG,null,context,Audio461348_PlaylistManager.class );
		intent.putExtra( FILENAME_EXTRA_TAG, filename );
		// Always reload
		intent.putExtra( MAX_AGE_MILLISECS_TAG, 0L );
		return intent;
	}

	private void broadcastSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_TAG+PLAYLIST_SAVED_TAG);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA_TAG, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_TAG+ERROR_TAG);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status at the moment of the error so receivers can tell a cancellation from a
		// failure.
		intent.putExtra(STATUS_EXTRA_TAG, status.name() );
		if ( filename != null ) {
			intent.putExtra(FILENAME_EXTRA_TAG, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(PLAYLIST_ID_EXTRA_TAG,playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
