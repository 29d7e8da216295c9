/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action; loadPlaylist and savePlaylist do the storage work through a Playlist.PlaylistLoader,
 * while EXPAND builds a new playlist from four string-array resources with a
 * Playlist.PlaylistExpander. The static currentPlaylist is shared across requests: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come
 * first. Every status change is written to private SharedPreferences, so other components can poll
 * progress through readStatus and its helpers. A CANCEL intent is handled on the main thread in
 * onStartCommand and flags the running work.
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
 * An {@link IntentService} subclass for loading, expanding and saving the audio file playlist in a background thread.
 */
public class Audio459786_PlaylistManager extends IntentService {

	/**
	 * The trailing dot matters: persistStatus and readStatus drop the last character of this
	 * prefix to get the preferences file name, so both keep using the same file.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in the
	 * same process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * This field is static, so the playlist is kept when one service instance is destroyed and a
	 * later instance handles the next request.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them, while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this flag, and nothing clears it. Any later LOAD or EXPAND request
	 * handled by the same instance is therefore reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
    
    public Audio459786_PlaylistManager() {
        super("Audio459786_PlaylistManager");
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
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
    	
    	// cancel any outstanding load or expansion
		if (status !=  PlaylistStatus.SAVING  &&  playlistStorage != null  &&  (playlistStorage.isLoading()  ||  playlistStorage.isSaving()) ) {
			// The loader is marked cancelled by setting its state field directly. The status check
			// skips this while SAVING, so a save in progress is not flagged as cancelled.
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()  ||  playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
    	
    	super.onDestroy();
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread instead of in the worker queue, so it
			// takes effect while a request is still running. stopSelf then asks the service to
			// stop, which leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;

				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
	
		// Every intent, CANCEL included, is still passed to super to be queued, so CANCEL also
		// reaches onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one IntentService request is handled at a time.
     *
     * @param intent The value passed to {@link android.content.Context#startService}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
 
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (24 * 60 * 60 * 1000 = 86,400,000 ms). createLoadIntent
				// sends 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
    			// A missing or empty filename ends the request with ERROR_LOADING. broadcastError
    			// leaves out a null filename and sends an empty one as is.
    			if (filename == null  ||  "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else {
    				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked after the load returns. It can come from the flag,
    				// the loader's state, or an expander left over from an earlier EXPAND on this
    				// instance.
    				if (cancelled  ||  (playlistStorage != null  &&  playlistStorage.isCancelled())  ||  (playlistExpander != null  &&  playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {

						// A null playlist with no cancellation means loadPlaylist set a status
						// such as NOT_FOUND, STALE or ERROR_LOADING, and that status goes out as
						// the reason.
						if (playlist == null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
						else {
							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}	
    			}
    		} 
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works only on the playlist left by an earlier LOAD, EXPAND or
    			// setCurrentPlaylist.
    			final Playlist sourcePlaylist = getCurrentPlaylist();
    			if (sourcePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    			else {
	    			final String playlistId = sourcePlaylist.id;
	    			// All four resource ids must be supplied. The default 0 is not a valid
	    			// resource id, and getStringArray would throw on it.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test. If the flag is set, it then reaches
	    			// savePlaylist, which rejects it with ERROR_SAVING.
	    			final boolean savePlaylist = ( ! "".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			Playlist playlist = null;
	    			// A cancel that arrives before expansion starts ends the request at once, with
	    			// no expander created.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, sourcePlaylist.id);
	    				return;
	    			}
	    			else {
						final Resources res = getResources(); 
						if (res != null) {
							
							// The expander is kept in the field so that onStartCommand and
							// onDestroy can cancel it while expand is running.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		    				if (playlistExpander != null) {
		    					String[] filesList = res.getStringArray(filesResId);
		    					String[] titlesList = res.getStringArray(titlesResId);
		    					String[] descriptionsList = res.getStringArray(descriptionsResId);
		    					String[] trackTypesList = res.getStringArray(trackTypesResId);
		    					
		    					final Playlist.PlaylistExpander expander = playlistExpander;
		    					// The source playlist's metadata is copied onto the expander, so
		    					// the expanded playlist keeps the same author, genre, album,
		    					// image, description and link.
		    					expander.author = sourcePlaylist.author;
		    					expander.genre = sourcePlaylist.genre;
		    					expander.album = sourcePlaylist.album;
		    					expander.imageUrl = sourcePlaylist.imageUrl;
		    					expander.description = sourcePlaylist.description;
		    					expander.link = sourcePlaylist.link;
		    					expander.fileName = sourcePlaylist.folder;
		    					playlist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList)
		    							.getPlaylist();
		    				}
						}
					}

					// Cancellation is tested before the null check, so a cancelled expansion
					// reports CANCELLED_EXPANDING and never ERROR_EXPANDING.
					if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);

							// This receives the expanded playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);

							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(localIntent);
							
							// The save runs on the same worker thread right after the EXPANDED
							// broadcast, so the persisted status moves from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						}
					}
    			}
			}
    		else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			
    			// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
    			// ERROR_SAVING.
    			final Playlist playlist = getCurrentPlaylist();
    			final String destPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
    			
    			savePlaylist(playlist, destPlaylistName);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
    }
    
    /**
     * Returns a playlist only when the load finished without cancellation or error and the file is
     * fresh enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled load with no error leaves the status at LOADING and returns null,
				// and onHandleIntent then reports it as cancelled.
				if (playlistStorage.isCancelled()  ||  playlistStorage.hasError()) {
					if (playlistStorage.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
					// fileAge exceeds the limit and the status becomes STALE. A negative age,
					// meaning a timestamp in the future, is also stale, and a maxAgeMillis of 0 or
					// less skips the test.
					final long fileAge = currentTime - playlistStorage.timestamp;
					if (maxAgeMillis > 0  &&  (fileAge < 0  ||  fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e1) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// without that order it would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String destPlaylistName) {

		if (playlist == null  ||  destPlaylistName == null  ||  "".equals(destPlaylistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destPlaylistName, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// The new loader wraps the playlist and replaces playlistStorage, so the CANCEL and
			// onDestroy paths now act on this save.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				;
			} else {

				try {
					playlistStorage.save(this, destPlaylistName);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(destPlaylistName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destPlaylistName, null);
				}
			}
		}
	}

	/**
	 * Each change updates both the in-memory value, which broadcasts use as EXTRA_STATUS, and the
	 * persisted copy that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a component reading the
				// status right after sees the new value.
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * These helpers read the persisted status, so callers can check progress without a reference
     * to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio459786_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistFilename);
    	// A max age of 0 turns off the staleness check, so a load started from this intent accepts
    	// a saved file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	private void broadcastSaved(String destPlaylistName) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, destPlaylistName);
		broadcastManager.sendBroadcast(localIntent);
	}

    /**
     * The current status goes out as the reason. A null filename or id is left out of the intent,
     * so receivers must expect either extra to be missing.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
    	final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
    }
}
