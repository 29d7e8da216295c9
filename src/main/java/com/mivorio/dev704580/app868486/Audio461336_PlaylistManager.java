/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, reporting each outcome through local broadcasts.
 * Requests arrive as intents whose action is the action prefix plus "action.LOAD",
 * "action.EXPAND", "action.SAVE" or "action.CANCEL". onHandleIntent runs the first three one at a
 * time on the worker thread. CANCEL is acted on earlier, in onStartCommand on the main thread, so
 * it can flag the loader and expander the worker is still using. Every status change goes through
 * setStatus, which writes it to shared preferences so the static helpers can read it from other
 * components. The static currentPlaylist is set when a load or expansion is broadcast and is read
 * by EXPAND and SAVE.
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

public class Audio461336_PlaylistManager extends IntentService {
	/**
	 * Builds every action and broadcast name; with its trailing dot removed it is also the shared
	 * preferences file name used by storeStatus and readStatus.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.";
	}
    /**
     * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it; error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save, and volatile so that a CANCEL handled on the main
     * thread reaches the instance the worker is using at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created only by EXPAND; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent. It is checked before an expansion starts and after a load
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and by package code;
     * broadcastLoaded and broadcastExpanded set it just before they send.
     */
    private static Playlist currentPlaylist;

    public Audio461336_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio461336_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio461336_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so none of them may run before
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save still in progress is not
        // flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // LOAD or EXPAND is still running on the worker; the intent is still handed to super
        // below, queued, and then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if ((Audio461336_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((Audio461336_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name fails at once; with a null name the error broadcast
                // has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns, so a load cancelled late
                    // is still reported as CANCELLED_LOADING. By then
                    // AudioService.onPlaylistLoaded may already have received the playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result that was not cancelled carries the status loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // these cases apart.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction((Audio461336_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED"));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS",
                                            status.name());
                            broadcastIntent
                                    .putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                                            filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastLoaded(filename, playlist);
                        }
                    }
                }
            } else if ((Audio461336_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four resource IDs defaults to 0. It must name a string array,
                    // because getStringArray throws Resources.NotFoundException otherwise.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test here, so with the flag set the
                    // later savePlaylist call reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before the expansion starts ends the request here,
                    // with no expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title. The copied
                            // fields below carry the rest of the playlist's metadata into the
                            // expanded result; note that folder goes into fileName.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.fileName = playlist.folder;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                // expand takes the four resource arrays and returns the expander,
                                // whose getPlaylist gives the result.
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Expander cancellation is checked first, so a cancelled expansion is reported
                    // as such even if a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(null, expandedPlaylist);
                        // Saving comes after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a current playlist from an earlier load or expansion; without
                    // one the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio461336_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio461336_PlaylistManager.getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME");

                // The checks for a null playlist or file name are left to savePlaylist, which
                // broadcasts the error.
                savePlaylist(playlist, filename);
            } else if ((Audio461336_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, and null in every other case. Example: with
     * maxAge 86400000 and a file timestamp 30 hours old, age is 108000000 > maxAge, so the status
     * becomes STALE and null is returned. A timestamp in the future gives a negative age and is
     * also stale. A maxAge of 0 or less skips the check entirely.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = currentTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again here because this method is also reached from EXPAND. The new
            // loader replaces the field, so a later CANCEL or onDestroy acts on the saving loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Changes the status field and the stored copy together. storeStatus uses commit, which writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                Audio461336_PlaylistManager.getActionPrefix().substring(0, Audio461336_PlaylistManager.getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context
                .getSharedPreferences(Audio461336_PlaylistManager.getActionPrefix().substring(0,
                        Audio461336_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND request is being worked on. LOADING stays stored if the service
     * stops mid-load, since only setStatus writes the value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent((Audio461336_PlaylistManager.getActionPrefix() + "action.LOAD"), null,
                context, Audio461336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip its staleness check, so a load started
        // through this intent never ends as STALE.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction((Audio461336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction((Audio461336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver that calls
            // getCurrentPlaylist when the broadcast arrives gets this playlist.
            Audio461336_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            // Like broadcastLoaded it sets currentPlaylist first, but it sends only the playlist
            // id and no file name.
            intent.setAction((Audio461336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio461336_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction((Audio461336_PlaylistManager.getActionPrefix() + "broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation happened; the file name
        // and playlist id are added only when not null.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
