/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records its PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static is* helpers can read
 * progress from any component. The static current playlist is the shared hand-off: a successful
 * load or expand replaces it, while EXPAND and SAVE read it. CANCEL is acted on in onStartCommand
 * on the main thread, where it flags and cancels the loader and expander that the worker thread is
 * using.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461691_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced by each load and save so that onDestroy and CANCEL, which run on the main thread,
	 * can reach the operation in progress; volatile for that cross-thread access.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL; LOAD checks it after loading and EXPAND checks it before building the
	 * expander.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by updateStatus; broadcastError and
	 * broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio461691_PlaylistManager() {
		super("Audio461691_PlaylistManager");
	}

	/**
	 * Static, so it outlives a single service instance; written by broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded just before they broadcast.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist pl){
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){ // a save in progress is not cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Intents reach onHandleIntent one at a time after earlier ones finish, so CANCEL has to
		// act here to stop work already running on the worker thread.
		if (intent != null && (Audio461691_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))){
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 86400000 ms (24 h) when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a loaded playlist is reported as
					// CANCELLED_LOADING, and a cancelled expander left from an earlier EXPAND on
					// this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander  != null && expander.isCancelled())){
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null ){
						broadcastPlaylistLoaded(playlist, filename);
					} else {// not cancelled
						broadcastPlaylistNotLoaded(playlist, filename);
					}
				} else { // filename missing or empty
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist loaded or expanded earlier; with none set it fails
				// at once with ERROR_EXPANDING.
				final Playlist pl = Audio461691_PlaylistManager.getCurrentPlaylist();
				if (pl == null){
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = pl.id;
				Playlist playlist = null;
				boolean save = false;
				int titlesResId = 0, descsResId = 0, typesResId = 0, filesResId = 0;
				String filename = null;
				// Missing resource ids default to 0; each id is read below with getStringArray.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// getStringExtra gives null when the filename is absent, and null is not equal to
				// "", so the save flag is still read; savePlaylist later rejects the null name
				// with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled){
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {

					Resources resources = this.getResources();
					if (resources == null){
					} else {
						// A fresh expander per request replaces the field so CANCEL and onDestroy
						// can reach it; it takes the current playlist's id, title and metadata,
						// with fileName copied from pl.folder.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander == null){
							
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] types = resources.getStringArray(typesResId);
							expander.author = pl.author;
							expander.imageUrl = pl.imageUrl;
							expander.album = pl.album;
							expander.genre = pl.genre;
							expander.description = pl.description;
							expander.link = pl.link;
							expander.fileName = pl.folder;
							playlist = expander.expand(files, titles, descs, types).getPlaylist();
						}
					}
				} 

				// As in LOAD, a cancel during expand takes precedence over a returned playlist;
				// the id captured before expanding identifies which playlist failed.
				if (expander != null && expander.isCancelled()){
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null){
					updateStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, which becomes current in
					// broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving runs after the EXPANDED broadcast, so listeners first hear of the
					// expansion and then get a SAVED or error broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE always writes the shared current playlist; with none set, savePlaylist
				// reports ERROR_SAVING.
				final Playlist pl = Audio461691_PlaylistManager.getCurrentPlaylist();
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}	
	}	

	/**
	 * Writes pl through a new loader that replaces the loader field, so CANCEL can reach it while
	 * saving; a null playlist or a null or empty filename yields ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist pl, String filename){
		if (pl != null && filename != null && !"".equals(filename)){
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(pl);
			if (loader != null){
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ieo){
					ieo.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without error or cancel and its timestamp is
	 * fresh enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null){
			
		} else {
			try {
				// The time is taken before load, so slow loading does not add to the file's
				// computed age.
				final long now = System.currentTimeMillis();
				loader.load(Audio461691_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// With maxAge 0 any age passes; otherwise a timestamp in the future (negative
					// age) or older than maxAge is STALE, e.g. maxAge 86400000 and a timestamp
					// 90000000 ms before now gives age 90000000 > 86400000, so STALE and a null
					// result.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before the caller broadcasts
						// it and makes it current.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				playlist = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ieo){
				ieo.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Both extras are optional; EXTRA_STATUS tells receivers which operation failed and how, e.g.
	 * CANCELLED_EXPANDING with only the playlist id.
	 */
	private void broadcastError(String filename, String playlistId){	
		Intent intent = new Intent(); 
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename){
		if (playlist != null){
			Intent intent = new Intent(); 
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so a receiver calling
			// getCurrentPlaylist sees it.
			Audio461691_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}		
		
	}
	
	private void broadcastPlaylistNotLoaded(Playlist playlist, String filename){

		Intent intent = new Intent(); 
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist){
		if (playlist != null){
			Intent intent = new Intent(); 
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio461691_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);		
		}
	}

	private void broadcastPlaylistSaved(String filename){
			Intent intent = new Intent(); 
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);		
	}

	private void updateStatus(PlaylistStatus stat){
		status = stat;
		// commit writes synchronously, so a following readStatus in this process sees the new
		// value.
		saveStatusPreference(KEY_STATUS, stat);
	}

	private void saveStatusPreference(String key, PlaylistStatus stat){
		SharedPreferences prefs = getSharedPreferences(Audio461691_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, stat.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored, otherwise maps the stored name back with
	 * valueOf; preferences persist, so the value may come from an earlier run of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio461691_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains(KEY_STATUS)) {
				stat = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}
	
	/**
	 * The is* helpers read only the persisted status, not the running instance's field.
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.EXPANDING){
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING){
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING){
			return true;
		}
		return false;
	}
		
		private static final String PREF_NS_BASE = "com.mivorio.dev704580.app868486";
		private static final String PREF_NS = PREF_NS_BASE + ".Audio461691";
		
		/**
		 * Extra keys hang off PREF_NS_BASE while actions hang off PREF_NS, so the two families
		 * have different prefixes.
		 */
		private static final String EXTRA_BASE = PREF_NS_BASE + ".PlaylistManager.extra";

		public static final String ACTION_BASE = PREF_NS + ".PlaylistManager";
		public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
		public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
		public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
		public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

		public static final String ACTION_BROADCAST_BASE = ACTION_BASE + ".broadcast";
		public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + ".ERROR";
		public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
		public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
		public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
		public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";
		
		private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
		private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
		private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

		private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
		
		private static final String KEY_STATUS = "STATUS";
		private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.Audio461691.PlaylistManager";
	        
	    /**
	     * Every ACTION_ and ACTION_BROADCAST_ constant begins with this string.
	     */
	    public static String getActionPrefix(){
	    	return Audio461691_PlaylistManager.ACTION_BASE + ".";
	    }
    
	    /**
	     * Builds an explicit LOAD intent with maxAge 0, so onHandleIntent accepts the saved
	     * playlist at any age.
	     */
	    static Intent createLoadIntent(Context context, String filename){
	    	Intent intent = new Intent(Audio461691_PlaylistManager.ACTION_LOAD, null, context, Audio461691_PlaylistManager.class);
	    	intent.putExtra(Audio461691_PlaylistManager.EXTRA_FILENAME, filename);
	    	intent.putExtra(Audio461691_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
	    	return intent;
	    }

	}
