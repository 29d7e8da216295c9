/*
 * Runs playlist work queued as LOAD, EXPAND and SAVE intents, one at a time on the IntentService
 * worker thread. CANCEL is handled earlier, on the main thread in onStartCommand, by setting flags
 * and loader or expander states that the worker checks after each step. The static currentPlaylist
 * connects the steps: a successful load or expand stores its result there, and EXPAND and SAVE
 * read their input from it. Each status change is written to SharedPreferences under "STATUS", so
 * the static query helpers work from any component. Outcomes are reported as local broadcasts that
 * carry STATUS, FILENAME or PLAYLIST_ID extras.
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

public class Audio459788_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors; the worker thread writes it
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing resets
     * it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN. setStatus keeps this field and the persisted copy in step, and broadcasts
     * report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so that CANCEL and onDestroy, running on the main thread, can
     * reach it; volatile makes the worker's latest assignment visible to them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio459788_PlaylistManager() {
        super("Audio459788_PlaylistManager");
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
        // Every broadcast goes through this instance, so results stay inside the app's own
        // process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled whatever the status, including
        // during a save.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because this runs on the main thread as soon as the intent arrives,
     * while onHandleIntent would see it only after the current job ended. The intent is still
     * handed to super, so it is queued too, but onHandleIntent matches no branch for it and
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. An unknown action, including a queued CANCEL, does nothing and
     * changes no status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole attempt.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
            // With no extra, the default is 86400000 ms (24 × 60 × 60 × 1000, one day).
            // createLoadIntent passes 0, which turns the staleness check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the final status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null unless the file was fresh.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, so a cancel that arrives during the load throws away even a
            // loaded playlist, and currentPlaylist keeps its old value.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Assigned before the broadcast goes out, so a receiver calling getCurrentPlaylist
                // already sees the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so the whole expansion uses one playlist even if
            // setCurrentPlaylist runs on another thread meanwhile.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            // Each id defaults to 0 when absent. All four must name string-array resources,
            // because getStringArray throws Resources.NotFoundException for an id that does not
            // exist, and nothing here catches it.
            int filesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
            // A missing filename is not the empty string, so it passes this test; savePlaylist
            // then rejects it with ERROR_SAVING.
            if (!"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist expanded = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the source's id, title and metadata; its fileName is taken
                    // from source.folder, not from the FILENAME extra.
                    this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = source.author;
                        this.playlistExpander.year = source.year;
                        this.playlistExpander.album = source.album;
                        this.playlistExpander.genre = source.genre;
                        this.playlistExpander.imageUrl = source.imageUrl;
                        this.playlistExpander.description = source.description;
                        this.playlistExpander.link = source.link;
                        this.playlistExpander.fileName = source.folder;
                        expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // Checked after building so that a cancel during expand or getPlaylist discards the
            // result.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // expanded is also null when getResources returned null, which leads to
            // ERROR_EXPANDING.
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; currentPlaylist is replaced only afterwards.
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcaster.sendBroadcast(expandedIntent);
                // The save runs only after the EXPANDED broadcast, so receivers learn of the
                // expansion even if saving fails. The save then moves the status on to SAVING and
                // sends its own SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        // Saves whatever currentPlaylist holds now; savePlaylist turns a null playlist or filename
        // into ERROR_SAVING.
        if ("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * The new loader is published in the field before load runs, so CANCEL can mark it cancelled
     * mid-read. If the loader ends cancelled without an error, the status stays LOADING and null
     * is returned; the caller then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // Captured before the read, so the time spent loading does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // a non-positive max age disables the staleness check
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores currentPlaylist
                    // or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.playlistLoader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The new loader replaces the field, so CANCEL reaches a save in progress, but onDestroy
     * leaves it alone while the status is SAVING. Exceptions other than IOException are not caught
     * here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is persisted at once, so the stored status always matches the latest step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(String name, PlaylistStatus playlistStatus) {
        // Mode 0 is Context.MODE_PRIVATE. loadStatus must use the same file name to read this
        // value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(name, playlistStatus.name());
        // commit writes synchronously, so a reader calling loadStatus right afterwards sees the
        // new value. Blocking is acceptable here because this runs on the worker thread.
        edit.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. persistStatus stores name() strings,
     * which valueOf maps back to the same constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager", 0);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * This and the two helpers below read the persisted status rather than a field, so they need
     * no running service instance and give the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the staleness check off, so any file that is read without error loads
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.action.LOAD", null, context, Audio459788_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when they are non-null,
     * so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast action string in this class starts with this prefix; the extra
     * keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app868486.Audio459788.PlaylistManager.";
    }
}
