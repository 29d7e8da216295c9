/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND feeds four string-array resources to
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist
 * carries the result of a load or expand into later expand and save requests. Each setStatus call
 * also writes the status to SharedPreferences so other components can query it through readStatus
 * and the is... helpers. CANCEL is acted on in onStartCommand on the main thread, so it can flag
 * work already running instead of waiting behind it in the queue.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461343_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461343.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461343.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	/**
	 * The loader, expander and cancelled flag are volatile because onHandleIntent writes them on
	 * the worker thread while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	// Latest playlist loaded or expanded.
	private static Playlist currentPlaylist;
	// Latest status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio461343_PlaylistManager() 
	{
		super("Audio461343_PlaylistManager");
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
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is still loading or saving is marked cancelled when the service is
    	// destroyed, except while the recorded status is SAVING, so a save under way is left to
    	// finish.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        // CANCEL is handled before the intent is queued, so it reaches a load or expand
	        // already running; the flag it sets is checked again in onHandleIntent after the work
	        // returns.
	        if (ACTION_CANCEL.equals(action)) {
		    	this.cancelled = true;
		    	if (this.playlistLoader != null) {
		    		this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (this.playlistExpander != null) {
		    		this.playlistExpander.cancel();
		    	}
		    	this.stopSelf();
	        }
    	}
    	// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
    	// thread.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means a one-day limit, while createLoadIntent passes 0, which
            	// turns the age check in loadPlaylist off.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation from any of three sources wins over the load result, even when a
            	// playlist was read.
            	if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
            		return;
            	}
            	// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            	if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
            	}
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored so that a later EXPAND or SAVE request works on this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the playlist left by an earlier load or expand;
            	// with none, the request ends as ERROR_EXPANDING.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		            return;
            	}
            	final String id = playlist.id;
            	Playlist expanded = null;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this check; savePlaylist then rejects it and reports
            	// ERROR_SAVING after the expanded broadcast.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
            	}
            	else if (playlist != null) {
	        		final Resources resources = getResources();
	        		if (resources != null) {
	        			// The expander gets the id and title here, then the playlist's remaining
	        			// fields are copied onto it before expand runs.
	        			this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        			if (this.playlistExpander != null) {
	        				final String[] files = resources.getStringArray(filesResId);
	        				final String[] titles = resources.getStringArray(titlesResId);
	        				final String[] descriptions = resources.getStringArray(descriptionsResId);
	        				final String[] trackTypes = resources.getStringArray(trackTypesResId);
	        				this.playlistExpander.options = playlist.options;
	        				this.playlistExpander.metadata = playlist.metadata;
	        				this.playlistExpander.flags = playlist.flags;
	        				this.playlistExpander.extras = playlist.extras;
	        				this.playlistExpander.author = playlist.author;
	        				this.playlistExpander.imageUrl = playlist.imageUrl;
	        				this.playlistExpander.description = playlist.description;
	        				this.playlistExpander.link = playlist.link;
	        				this.playlistExpander.fileName = playlist.folder;
	    					// The four arrays are passed in the same order as their resource ids,
	    					// and getPlaylist returns the result built from them.
	    					expanded = this.playlistExpander.expand(files,
	    							titles,
	    							descriptions,
	    							trackTypes).getPlaylist();
	        			}
            		}
            	}
            	
            	// A cancel that arrives during expansion discards the result and reports
            	// CANCELLED_EXPANDING with the old playlist id.
            	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, id);
            		return;
            	}
            	if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE writes the expanded
						// version.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED first and the final status ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
            	}
            	else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// A null current playlist or a null or empty filename ends in ERROR_SAVING and an
            	// error broadcast from savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final Playlist playlist = currentPlaylist;
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
		}
    }

    
    /** Returns null if couldn't load **/
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Returns a playlist only when the file was read without error and is fresh; every other
    	// path returns null with the reason in status.
    	Playlist playlist = null;
    	// A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel
    	// it.
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (this.playlistLoader != null) {
    		try
			{
    			// The time is taken before reading, so time spent loading does not count toward
    			// the playlist's age.
    			final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A cancelled load without error returns null and leaves status at LOADING; the
				// caller's cancellation check sets the final status.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasError()) {
					if (this.playlistLoader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With the one-day default of 86,400,000 ms and a timestamp two days old, age is
				// 172,800,000, so the playlist is STALE and null is returned; a timestamp in the
				// future gives a negative age and is also stale, and any limit of 0 or less
				// accepts every age.
				final long age = now - this.playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	            	setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.createPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
            	// FileNotFoundException is a subclass of IOException, so this catch must come
            	// first to report NOT_FOUND rather than ERROR_LOADING.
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

    /**
     * Only a successful save returns early with SAVED; a null playlist, a null or empty filename
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
         if (playlist != null && filename != null && !"".equals(filename)) {
         	setStatus(PlaylistStatus.SAVING);
         	// The field is replaced by a loader wrapping this playlist, so a cancel request during
         	// the save reaches it.
         	this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         	if (this.playlistLoader == null) {
         		return;
         	}
         	try
     		{
     			playlistLoader.save(this, filename);
     			setStatus(PlaylistStatus.SAVED);
     			broadcastSaved(filename);
     			return;
     		}
     		catch (IOException e)
     		{
     			e.printStackTrace();
     		}
         }
     	setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
    }
    
    /**
     * The field serves this instance's broadcasts, and the stored copy lets other components read
     * the status through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistStatus status)
    {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
		        prefsEditor.putString(key, status.name());
		        // commit writes synchronously, which is acceptable here because setStatus runs on
		        // the worker thread.
		        prefsEditor.commit();
	        }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    	PlaylistStatus status = defaultStatus;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
        }
        return status;
    }

    /**
     * The stored status outlives the service instance, so these helpers report the last recorded
     * state, not whether a request is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
 
    /**
     * A max age of 0 disables the staleness check, so any file read without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) { 
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio461343_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    
    private void broadcastSaved(String filename)
    {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status extra is always set; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
