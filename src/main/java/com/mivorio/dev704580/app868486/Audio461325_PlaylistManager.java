/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from four string-array resources, and saves a playlist
 * back to a file. Each step records a PlaylistStatus in the volatile field and in private shared
 * preferences, so other components can query progress through readStatus, isBusy and isWorking.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so a LOAD must succeed before an EXPAND can work. Results go out as local broadcasts, and
 * AudioService is told of each fresh or expanded playlist. Cancellation arrives through
 * onStartCommand, which flags the running tasks while the worker thread is still busy.
 */
package com.mivorio.dev704580.app868486;

import static com.mivorio.dev704580.app868486.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461325_PlaylistManager extends IntentService {

    /**
     * The trailing dot matters: persistStatus and readStatus both drop the last character to build
     * the same preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.";

    // extras use a prefix without the audio id
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app868486.PlaylistManager.";
    
    /**
     * Exposes the common prefix of every action and broadcast name built below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // status
    public final static String STATUS = "STATUS";

    // actions
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * onHandleIntent dispatches these, while CANCEL is acted on in onStartCommand so it can take
     * effect while an earlier request is still running.
     */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Error and not-loaded broadcasts carry EXTRA_STATUS, so receivers can tell which stage failed
     * or was cancelled.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // extras
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four resource-id extras name string arrays for expansion; a missing extra reads as 0.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check; a missing extra means one day, 86400000
     * ms.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";    
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // are we cancelled?
    private volatile boolean cancelled; 
    
    /**
     * Mirrors the last persisted status; broadcastError and the not-loaded broadcast read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Both task fields are volatile because onStartCommand and onDestroy on the main thread flag
     * them while the worker thread uses them; each load, save or expand replaces the reference.
     */
    private volatile PlaylistLoader loadTask;
    private volatile PlaylistExpander expandTask;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist outlives one service instance for as long as the process lives, and
     * later EXPAND or SAVE requests can find it.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other classes in the package choose the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * commit writes synchronously, so the status is stored before the next step of the request
     * runs and readers in other components see it.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = UNKNOWN;
        
        SharedPreferences prefs = cw.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        
        if (prefs != null) {
            String statusKey = STATUS;
            if (prefs.contains(statusKey)) {
                status = PlaylistStatus.valueOf(prefs.getString(statusKey, UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;
    }
    
    /**
     * Reads the persisted value, so it reports whatever status was stored last, even from an
     * earlier service instance.
     */
    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == LOADING || status == EXPANDING;
    }
    
    /**
     * Unlike isBusy, this counts SAVING rather than LOADING.
     */
    static boolean isWorking(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }
    
    /**
     * Every status change goes through here so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus("STATUS", s);
    }
    
    /**
     * The name labels the worker thread; the initial UNKNOWN lives only in memory and is not
     * persisted.
     */
    public Audio461325_PlaylistManager() {
        super("Audio461325_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }    
    
    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled, but not while status is SAVING, so a save in
        // progress is left to finish.
        if (status != SAVING && loadTask != null) {
            if (loadTask.isLoading() || loadTask.isSaving()) {
                loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // The intent can be null when the system restarts the service, so it is checked before
        // reading its action.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                
                // cancel current operation
                cancelled = true;
                
                if (loadTask != null) {
                    loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
					expandTask.cancel();
                }
                
                // stopSelf asks the service to stop; onDestroy then also cancels any task still
                // running or pending.
                stopSelf();
            }
        }
        
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {            
        
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {        
                // Marks the start of the load so isBusy reports true to other components.
                setStatus(LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty name fails at once; for a null name broadcastError leaves out
                // the filename extra, while an empty one is still sent.
                if (filename == null || "".equals(filename)) {
                    
                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null unless the playlist was fresh.
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Any of the three cancel signals wins over the load result, and
                    // CANCELLED_LOADING replaces whatever status loadPlaylist stored.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        
                        setStatus(CANCELLED_LOADING);

                        broadcastError(filename, null);            
                    }
                    else if (p == null) {

                        // broadcast load failure
                        Intent i = new Intent();
                        // The not-loaded broadcast carries the status loadPlaylist left, so
                        // receivers can tell NOT_FOUND from STALE or ERROR_LOADING.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());

                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                    else {
                        if (p != null) {
                            
                            // broadcast load success
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Storing the playlist here is what lets a later EXPAND or SAVE work;
                            // the status stays FRESH.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }                            
                        
                        return;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) { 
                // Marks expansion as running so isBusy and isExpanding report true meanwhile.
                setStatus(EXPANDING);
                
                Playlist p = currentPlaylist;
                
                // With no loaded playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id.
                if (p == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {                                    
                    // The id is captured before expansion so the cancel and failure broadcasts
                    // below can still name the source playlist.
                    String guid = p.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null one passes this test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterParsing = 
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    				
    				Playlist exp;

                    // Checked before the costly expansion so a cancel that came in while this
                    // request waited in the queue skips the work.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, p.id);

                        exp = null;
                        return;
                    }
                    else {
                        exp = expand(
                                filesResId, titlesResId, descrResId, trackTypesResId, 
                                p);
                    }

                    // Catches a cancel that arrived during expansion; the partial result in exp is
                    // thrown away.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, guid);
                        return;
                    }

                    if (exp != null) {
                        // AudioService receives the expanded playlist before the broadcast goes
                        // out, so receivers can count on it being there.
                        setStatus(EXPANDED);
                        
                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(exp);
                        
                        // broadcast expanded success
                        if (exp != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = exp;
                            i.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                            broadcaster.sendBroadcast(i);
                        }
                                
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterParsing) {
                            savePlaylist(exp, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);

                        broadcastError(null, guid);
                    }

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {        
                // Writes whatever currentPlaylist holds, loaded or expanded; savePlaylist reports
                // ERROR_SAVING if it is null or the filename is missing.
                setStatus(SAVING);
                
                final Playlist expanded = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(expanded, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist p = null;

        // A new loader is made for each call and stored in the field so onStartCommand and
        // onDestroy can flag this load.
        loadTask = new PlaylistLoader();
        
        if (loadTask != null) {
            try {
                // The time is taken before loading, so how long the load takes does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                
                // A cancel without an error leaves the status at LOADING; the caller then detects
                // the cancel and sets CANCELLED_LOADING.
                if (loadTask.isCancelled() || loadTask.hasError()) { 
                    // cancelled or failed
                    if (loadTask.hasError()) {
                        setStatus(ERROR_LOADING);
                    }
                }
                else {
                    // For example, with the default limit of 86400000 ms, a playlist saved exactly
                    // one day and 1 ms ago has an age of 86400001 and is stale; a timestamp in the
                    // future gives a negative age, which also counts as stale.
                    long age = now - loadTask.timestamp;
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        
                        // playlist is stale
                        
                        setStatus(STALE);
                    }
                    else {
                        // playlist was loaded and it's fresh
    
                        p = loadTask.createPlaylist(this);
                        
                        // FRESH is the only path that returns a playlist; every other outcome
                        // returns null.
                        setStatus(FRESH);
                        
                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();                
                setStatus(ERROR_LOADING);
            }
        }
        
        return p;
    }
    
    /**
     * The four resource arrays go to expand together, and the description, image, author and
     * link are copied from the source playlist.
     */
    private Playlist expand(
            int filesResId, int titlesResId, int descrResId, int trackTypesResId,
            Playlist p) {
        
        // The result stays null if resources are unavailable, which the caller reports as
        // ERROR_EXPANDING.
        Playlist expanded = null;

        Resources res = getResources();
        if (res != null) {
            // Stored in the field so onStartCommand and onDestroy can cancel the expansion while
            // it runs.
            expandTask = new PlaylistExpander(p.id, p.title);
            
            if (expandTask != null) {
                // An id of 0, the default for a missing extra, names no resource, so
                // getStringArray throws Resources.NotFoundException.
                String[] fileArray = res.getStringArray(filesResId);
                String[] titleArray = res.getStringArray(titlesResId);
                String[] descrArray = res.getStringArray(descrResId);
				String[] trackTypesArray = res.getStringArray(trackTypesResId);
        
                expandTask.description = p.description;
				expandTask.imageUrl = p.imageUrl;
				expandTask.author = p.author;
				expandTask.link = p.link;
				// The expander's fileName is taken from the source playlist's folder, not from the
				// save filename.
				expandTask.fileName = p.folder;
                            
                expanded = expandTask.expand(fileArray, titleArray, descrArray, trackTypesArray).getPlaylist();
            }
        }
    
        return expanded;
    }
    
    private void savePlaylist(Playlist expanded, String filename) {
        
        // A null playlist or a null or empty filename skips the write and is reported as
        // ERROR_SAVING.
        if (expanded != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            
            // Replacing loadTask while status is SAVING means onDestroy does not flag this save as
            // cancelled.
            loadTask = new PlaylistLoader(expanded);
            
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                
                    setStatus(SAVED);
                    
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    
                    setStatus(ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(ERROR_SAVING);

            broadcastError(filename, null);
        }
    }
    
    /**
     * Used to build a LOAD request for a given file; the max age of 0 turns off the staleness
     * check, so a saved playlist loads whatever its age.
     */
    static Intent createLoadIntent(
            Context context, String filename) {

        // The explicit class makes the intent go only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461325_PlaylistManager.class);
        intent.putExtra(Audio461325_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio461325_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
    
    /**
     * EXTRA_STATUS comes from the field, so callers must call setStatus first; null filename or id
     * extras are left out.
     */
    private void broadcastError(String filename, String guid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (guid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, guid);
        }
        broadcaster.sendBroadcast(i);
    }
 }
