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
import java.util.Arrays;

/**
 *  Loads and manages playlists on
 *  a background thread managed by
 *  intents sent to this service class.
 *  
 *  Loading a playlist does *not* expand
 *  it.  That operation is done
 *  with a
 *  {@link Playlist.PlaylistExpander} 
 *  operation.  The PlaylistManager
 *  enables the loading of a very quick,
 *  "overview" playlist and then expanding
 *  that playlist.
 *  
 *  The PlaylistManager keeps the current
 *  {@link Playlist} in a static field.
 *  This manager also shares status
 *  information with other classes via
 *  {@link SharedPreferences} named
 *  <code>com.mivorio.dev704580.app868486.Audio461573.PlaylistManager</code>.
 *  
 *  The <code>PlaylistManager</code> can be started with the
 *  following intents:
 *  <table border="1" cellpadding="1" cellspacing="0">
 *    <tr>
 *      <th>Intent Action</th>
 *      <th>Required Extras</th>
 *      <th>Optional Extras</th>
 *    </tr>
 *    <tr>
 *      <td>ACTION_CANCEL</td>
 *      <td>none</td>
 *      <td>none</td>
 *    </tr>
 *    <tr>
 *      <td>ACTION_LOAD</td>
 *      <td>FILENAME</td>
 *      <td>
 *        MAX_AGE_MILLISECS -- If the saved playlist 
 *        is older than MAX_AGE_MILLISECS, it is not loaded and 
 *        the manager will only broadcast a PLAYLIST_NOT_LOADED
 *        broadcast.  If MAX_AGE_MILLISECS is <= 0 
 *        no content age comparison will be performed.  Default is 
 *        24 hours. 
 *      </td>
 *    </tr>
 *    <tr>
 *      <td>ACTION_EXPAND</td>
 *      <td>
 *        FILES_RES_ID<br/>
 *      </td>
 *      <td>
 *      	SAVE_AFTER_EXPANDING -- boolean, if true the expanded playlist is automatically 
 *      	saved after expansion.
 *      	TITLES_RES_ID<br/>
 *      	DESCRIPTIONS_RES_ID<br/>
 *      	FILENAME -- file to save expanded playlist.  Required if 
 *      	SAVE_AFTER_EXPANDING == true.  Not required otherwise.<br/>
 *      	TRACK_TYPES_RES_ID
 *      </td>
 *    </tr>
 *    <tr>
 *      <td>ACTION_SAVE</td>
 *      <td>FILENAME</td>
 *      <td>none</td>
 *    </tr>
 *  </table>
 *  
 *  After the PlaylistManager completes a process, it will send
 *  a local status broadcast.  Status broadcasts may include the 
 *  following extras:
 *  <ul>
 *    <li>STATUS - {@link PlaylistStatus} of the service (ERROR and PLAYLIST_NOT_LOADED)</li>
 *    <li>FILENAME - if known and relevant to the pending operation</li>
 *    <li>PLAYLIST_ID - the id of the loaded or expanded playlist, if known.</li>
 *  </ul>
 *  
 *  <table border="1" cellpadding="1" cellspacing="0">
 *    <tr>
 *      <th>Broadcast Actions</th>
 *      <th>Broadcast Sender</th>
 *    </tr>
 *    <tr>
 *      <td>PLAYLIST_SAVED</td><td>PlaylistManager</td>
 *    </tr>
 *    <tr>
 *    	<td>ERROR</td><td>PlaylistManager</td>
 *    </tr>
 *    <tr>
 *      <td>PLAYLIST_LOADED</td><td>PlaylistManager</td>
 *    </tr>
 *    <tr>
 *      <td>PLAYLIST_NOT_LOADED</td><td>PlaylistManager</td>
 *    </tr>
 *    <tr>
 *      <td>PLAYLIST_EXPANDED</td><td>PlaylistManager</td>
 *    </tr>
 *  </table>
 *  Note: If a playlist is still expanding or loading, the PlaylistManager
 *  can be cancelled with a {@link #ACTION_CANCEL} intent.
 */
public class  Audio461573_PlaylistManager extends IntentService {
    
	/* === data === */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Cancel requests must be seen by the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and stays readable through
	 * getCurrentPlaylist. It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio461573_PlaylistManager() {
		super("Audio461573_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every status broadcast goes through this manager, so it must be set here, before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a pending or running load unless a save
	 * is in progress, and cancels a pending or running
	 * expansion.
	 */
	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for its save loader, so cancelling it while SAVING
		// would mark the save's loader instead.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, so it takes effect while a job is still
			// running on the worker thread. cancelled is never cleared, so every later intent
			// handled by this instance sees it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent. No branch there
		// matches CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 *  
	 *  Note: SharedPreferences modification using edit() and commit()
	 *  is thread-safe.  See android SharedPreferences doc.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms fits in an int, so it cannot
				// overflow before widening to long.
				long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
					
					// Cancellation is checked before the result. A playlist that finished loading
					// just before a cancel is dropped, and currentPlaylist keeps its old value.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) // we were cancelled!
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// success!  Post some broadcasts.
							
							// broadcast a LOADED intent
							
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
							currentPlaylist = playlist; // set the new playlist!!
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Status stays as loadPlaylist left it, FRESH on this path.
						return;
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so the whole expansion works from the overview
				// playlist present now.
				Playlist playlist = currentPlaylist;
				String overviewPlaylistId = null;
				
				if (playlist != null) {
					overviewPlaylistId = playlist.id;
					
					// A missing extra yields 0. getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so the files id must name a string array. An
					// omitted optional id leaves the entries without titles or descriptions, or
					// makes them assets.
					int filesRId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					
					// A null saveTo passes this check. savePlaylist then rejects the null name and
					// broadcasts ERROR_SAVING.
					if (!("".equals(saveTo)))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// the expanded playlist; stays null on cancel or failure
					Playlist expanded = null;
					
					// A cancel that arrived before this point skips building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// A new expander per request, kept in the field so onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {		// we're going to need an expander to expand the playlist!
								
								// get the audio file String arrays:
								String[] files = resources.getStringArray(filesRId);
								String[] titles = (titlesRId != 0) ? resources.getStringArray(titlesRId) : new String[files.length];
								String[] descriptions = (descriptionsRId != 0) ? resources.getStringArray(descriptionsRId) : new String[files.length];
								String[] trackTypes = (trackTypesRId != 0) ? resources.getStringArray(trackTypesRId) : new String[files.length];
								if (trackTypesRId == 0)
									Arrays.fill(trackTypes, AudioItem.StreamType.ASSET.name());
								
								// The expander needs the overview's track count, hints and type
								// settings alongside the resource arrays.
								expander.numTracks = playlist.numTracks;
								expander.expandHints = playlist.expandHints;
								expander.defaultTrackType = playlist.defaultTrackType;
								expander.trackTypes = playlist.trackTypes;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.fileName = playlist.folder;
								
								// create the playlist from the expander:
								expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();										
							}
						}
					}
					
					// Cancellation wins over a non-null result, so a cancelled expansion is never
					// installed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overviewPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist. It runs before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded; // set the new playlist!!
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast. Status then moves to SAVING
						// and on to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, saveTo);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, overviewPlaylistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				// With no current playlist or no filename, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns a playlist only when status ends as FRESH. Missing, stale, cancelled, failed or
	 * unreadable files return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// if the playlist doesn't exist, the
				// overview playlist is not instantiated.
				// it is not an error if there's no
				// playlist to load.  We can certainly expand later.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!(loader.isCancelled() || loader.hasError())) { // if not cancelled or prematurely terminated
					// Example: timestamp 1,000, now 90,000,000 gives age 89,999,000, which is over
					// 86,400,000, so STALE.
					long age = (now - loader.timestamp);

					// A negative age (timestamp after now) counts as stale unless maxAgeMillis <=
					// 0 disables the check.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) { // current blob seems fresh enough
						ret = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent checks for cancellation and before
						// currentPlaylist is set.
						AudioService.onPlaylistLoaded(ret);
					} else {
						// the saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	/**
	 * 
	 * @param playlist
	 * @param filename -- might be null or '', in which case the playlist
	 * 	will not be saved and an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, which is why onDestroy leaves the loader alone while
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			} 
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves this instance. The preference lets other components read status through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus pendingStatus) {
		status = pendingStatus;
		
		saveStatusPref(PREF_KEY_STATUS, pendingStatus);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		
		// Access the shared prefs file:
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				
				// commit writes synchronously, so readStatus sees the new value once this returns.
				// Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// Access the shared prefs file:
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// A stored value must be a PlaylistStatus name, since valueOf throws
		// IllegalArgumentException otherwise.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(value);
		}
		
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio461573_PlaylistManager.class);
		
		ret.putExtra(EXTRA_FILENAME, filename);
		// 0L disables the age check, so intents built here load the saved playlist however old it
		// is.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return ret;
	}
	
	private void broadcastSaved(String filename) {
		// broadcast a SAVED intent
		Intent broadcast = new Intent();
		
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads status when sent, so callers set the status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() {
		// Actions and broadcasts share this prefix. Extras use the different
		// "...PlaylistManager.extra." prefix.
		return "com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.";
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461573.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Additional parameter for ACTION_LOAD intents.
	 * Provide a <code>long</code> value representing
	 * the maximum age of the playlist to load in milliseconds.
	 * A maximum age of <= 0 means use the playlist regardless
	 * of when it was saved.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
