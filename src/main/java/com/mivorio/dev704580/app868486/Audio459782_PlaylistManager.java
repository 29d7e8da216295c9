/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and makes it the static
 * current playlist. An expand builds a fuller playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it, while a save writes the current playlist. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, where static
 * helpers let other code read it. A cancel request is handled on the main thread as soon as it
 * arrives, and running work sees it through the volatile fields.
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

public class Audio459782_PlaylistManager extends IntentService {

    
    // prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio459782.PlaylistManager.";
    }
	

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio459782_PlaylistManager() {
        super("Audio459782_PlaylistManager");
    }
    
    /**
     * Last status passed to setStatus(). broadcastError() and the not-loaded broadcast copy it
     * into their intents, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // set when a cancel request arrives, so loading or expanding stops
    /**
     * Replaced on each load and each save. onStartCommand() and onDestroy() may mark it cancelled
     * from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared across service instances and read or replaced by other code through
     * the accessors below. Expand and save both start from it, and a successful load or expand
     * replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while the recorded status is not SAVING. Any pending
        // or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand() runs on the main thread before the intent joins the worker queue,
            // so a cancel reaches a load or expand that is already running. The cancel intent is
            // still passed to super, and onHandleIntent() then ignores it.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop, and onDestroy() then repeats the cancellation of the
                // loader and expander.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            	// Recorded first, so isLoading() reports true while the file is being read.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 1000*60*60*24 = 86,400,000 ms.
                // For example, a file stamped 25 hours ago gives a diff of 90,000,000 and is
                // rejected as STALE.
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
                Playlist loaded=null;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loaded = loadPlaylist(filename, maxAge);
                }
                // This check runs even when a playlist came back, so a cancel that arrives during
                // the load drops the result and reports CANCELLED_LOADING.
                if (cancelled 
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // On a null result this broadcast reports whatever status loadPlaylist() left.
                // That is STALE, NOT_FOUND or ERROR_LOADING.
                if (loaded == null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_STATUS);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    statusIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }else{
                    if (loaded != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist() see the new one.
                        currentPlaylist = loaded;
                        statusIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        statusIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,loaded.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist(). Without one the request fails with ERROR_EXPANDING and the
                // error broadcast carries no extras.
                Playlist pl = currentPlaylist;
                String playlistID=null;
                if (pl ==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistID = pl.id;
                }
                Playlist exPl = null;
                Resources res = getResources();

                // All four array resource ids must be supplied. A missing extra reads as 0.
                int titlesArrayID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int filesArrayID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int descriptionsArrayID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = null;
                boolean save = false;
                filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A null filename still reads the save flag. savePlaylist() then rejects the null
                // filename and reports ERROR_SAVING after the expanded broadcast.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    if (res != null) {
                        // A new expander copies the playlist's metadata, and its fileName is taken
                        // from pl.folder.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                            String [] files = res.getStringArray(filesArrayID);
                            String [] titles = res.getStringArray(titlesArrayID);
                            String [] descriptions = res.getStringArray(descriptionsArrayID);
                            String [] trackTypes = res.getStringArray(trackTypesArrayID);
                            expander.title = pl.title;
                            expander.imageUrl = pl.imageUrl;
                            expander.description = pl.description;
                            expander.category = pl.category;
                            expander.author = pl.author;
                            expander.link = pl.link;
                            expander.fileName = pl.folder;
                            exPl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // A cancel that arrives during expand() is reported as CANCELLED_EXPANDING, and
                // the expanded playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (exPl != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: AudioService is told first, then the static playlist is
                    // replaced and PLAYLIST_EXPANDED is sent, then the optional save sends its own
                    // SAVED or ERROR broadcast.
                    AudioService.onPlaylistExpanded(exPl);
                    if (exPl != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = exPl;
                        statusIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, exPl.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    if (save) {
                        savePlaylist(exPl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. The status
     * records which, except after a cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request. A timestamp later than now gives a negative diff, which also counts as
                // stale when the age check is on.
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                // On a cancel the status stays at what the caller set, LOADING.
                if (loader.isCancelled() || loader.hasError()) return null;
                long diff = now - loader.timestamp;
                // a maxAge of zero or less disables the age check
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told of the playlist here, before onHandleIntent() checks for a
                // cancel.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


	/**
	 * Only a successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist loaded, String filename) {
		if (loaded != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path arrives with the status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during the save targets this saving loader.
			loader = new Playlist.PlaylistLoader(loaded);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Every status change goes to both the field and the preference, so the static readers and
     * this instance agree.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatusPreference("STATUS", s);
    }

    private void saveStatusPreference(String name, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev704580.app868486.Audio459782.PlaylistManager", 0);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(name, value.name());
                // commit() writes before it returns, so the stored status is current when
                // setStatus() returns.
                edit.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the enum name
     * written by saveStatusPreference().
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459782.PlaylistManager", 0);
        if (pref != null && pref.contains("STATUS")) {
            String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == readStatus(c);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

   /**
    * EXPANDING counts as saving too.
    */
   static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Builds an intent that asks this service to load a playlist file, whatever its age.
     *
     * @param c Any Context from which we can start this service.
     * @param filename The playlist file to load.
     */
    static Intent createLoadIntent(Context c, String filename) {
        // The explicit zero replaces the one-day default that onHandleIntent() would otherwise
        // read.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, c, Audio459782_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * The status extra is the current value of the status field. The filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
    
    // intent actions
	static String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev704580.app868486.Audio459782.PlaylistManager.action.LOAD";
	static String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev704580.app868486.Audio459782.PlaylistManager.action.CANCEL";
	/**
	 * Read by the load, expand and save requests, and echoed in the loaded, saved, error and
	 * not-loaded broadcasts.
	 */
	static String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME";
	private static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev704580.app868486.Audio459782.PlaylistManager.action.SAVE";
	private static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID";
	private static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID";
	private static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev704580.app868486.Audio459782.PlaylistManager.action.EXPAND";

	//service broadcasts (when a request finishes)
	static String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS";
    static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID";
	static String ACTION_PLAYLIST_LOADED = getActionPrefix() +"broadcast.PLAYLIST_LOADED";
	static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() +"broadcast.PLAYLIST_EXPANDED";
	static String ACTION_PLAYLIST_SAVED = getActionPrefix() +"broadcast.PLAYLIST_SAVED";
	static String ACTION_ERROR = getActionPrefix() +"broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without a cancel. Its status extra tells STALE,
     * NOT_FOUND or ERROR_LOADING apart.
     */
    private static String ACTION_STATUS = getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";


}
