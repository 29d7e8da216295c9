/*
 * Drives a playlist screen for audio tracks. It lists a Playlist in a RecyclerView and sends play,
 * pause, seek and skip requests to a bound AudioService by intent. The service's local broadcasts
 * flow back into the seek bar, time labels, title and play/pause buttons. The list is built
 * straight from resource arrays, or it comes from Audio461676_PlaylistManager, which loads,
 * expands and saves it in the background and answers through broadcasts; transferPlaybackState
 * keeps the service's current track when the list object is replaced. A bound AudioCacheService
 * tracks downloads, and CacheSyncTask reconciles its records with the files on disk. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service-dependent code
 * checks audioService and the bound flags first.
 */
package com.mivorio.dev704580.app868486;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the row click and
 * context-menu listener for the list, which is why updateAdapter passes this activity three times
 * to the PlaylistAdapter constructor.
 */
public class Audio461676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

//<editor-fold desc="Instance Variables">
    private int toolbarColor;
    /**
     * Each receiver reference is non-null only while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so the null test doubles as the "already registered" flag and prevents double
     * registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 marks the accent color as not yet read; onCreate fills it once from AppUtils. It is later
     * used when building the app-name fallback text for sharing.
     */
    int accentColor = -1;

    private Toast toast = null;

    /**
     * Mirrors the text most recently put on the track-title view by setTrackTitle. Several places
     * compare it with R.string.no_track to decide whether a stop should blank the title, and it is
     * saved and restored across recreation so the title survives a rotation.
     */
    private String statusText;
    /**
     * Initial tints only; applyThemeColors replaces both from the toolbar theme or the swatch
     * color. The active tint colors the transport buttons and time labels; the inactive tint
     * colors the shuffle and repeat icons while those modes are off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * The menu's refresh item, null until onCreateOptionsMenu runs or when the menu drops it.
     * startProgressWhenReady records a request to show the refresh progress that arrived before
     * the item existed, and needRefreshAction decides whether the menu keeps the refresh item at
     * all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
//</editor-fold>

//<editor-fold desc="Playlist Manager Support">

    private int pendingAction = -1;
    /**
     * Together with pendingAction, holds one "set system sound" request (a CONTEXT_SET_* group id
     * and a playlist position) while permission dialogs or the system settings screen are open. -1
     * in either field means no request; every accept, decline, cancel and result path resets both
     * to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist as this screen's list, NOT_LOADED falls back to expanding from resources, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so this compares the service's
                // list with the old screen list. A service with no list counts as playing this
                // playlist, so a fresh service is handed the new list below.
                final boolean audioServiceIsPlayingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, so the user's current choices (the stored
                // preference first) overwrite whatever repeat and shuffle modes the loaded list
                // carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461676_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before updateAdapter so the adapter draws the list with the current
                    // index and playback state already copied over from the service.
                    transferPlaybackState(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager; savePlaylist also
                    // makes it the manager's current playlist.
                    savePlaylist();

                    if (audioServiceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    // After the player state is redrawn, restart the blinking elapsed time if the
                    // service is paused on this list, matching what the Paused branch of
                    // AudioServiceReceiver does on a state change.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A stored list that could not be loaded is rebuilt by asking the manager to
                // expand the resource arrays again.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding, and without restarting the
                // blink timer.
                final boolean audioServiceIsPlayingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461676_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServiceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress started by expandPlaylist is ended here even when the manager had
                // no current playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string. Of the three error kinds, only an
                // expansion failure changes the UI, by ending the refresh progress.
                final String statusCode = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_SAVING: {
                            // nothing to do
                            break;
                        }
                        case ERROR_LOADING: {
                            // nothing to do
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    // carry the current track and playback state over to the new playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. When the service has no
        // list yet, the new list is simply handed to it. Otherwise the service's list decides
        // whether the current track and playback state are carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.verify();

                // Both callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one. An identical list skips the index
                // search and only gets the playback state; a list that is not the same playlist
                // returns early, leaving the service untouched.
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // First try the service list's own current index. It is kept only if the new
                    // list's item at that index is the item the service is actually playing.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // When the service list's own index does not match, the new list is searched
                    // for the service's current item, first by item equality and then by URL.
                    // Example: the service plays track X at index 3, and the new list holds X at
                    // index 5; item 3 is not X, so indexOf yields 5.
                    if (newIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // If every lookup failed (-1, or an index the new list does not hold), the new
                    // list keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playing, paused or stopped state so the
                // rows draw the right indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up on the new list instance with its startIndex zeroed, as at every
            // other setPlaylist call in this screen.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
//</editor-fold>

//<editor-fold desc="Cache Service Support">

//<editor-fold desc="Inner Class: CacheSyncTask">
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference through which the worker thread reads and updates the playlist and cache
         * service. AudioCacheServiceReceiver sets it before execute, and onStop cancels the task.
         */
        Audio461676 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item, compares each cache record with the files actually
            // present in the cache directory, and corrects the downloaded flag and cache state. It
            // returns true if anything changed, so onPostExecute redraws the list once. The loop
            // stops early when the task is cancelled.
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, cachedFileExists is never asked and every "downloaded"
                // record is treated as having no file, so its downloaded flag is cleared.
                final boolean cache_enabled = CacheSettings.isCachingEnabled();
                final boolean queue_enabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioServiceIsPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead, so no row counts as the service's current track.
                    AudioItem audioServiceItem = (audioServiceIsPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;
                        boolean isAudioServiceItem = audioItem.isSameTrack(audioServiceItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // A record marked downloaded whose file is gone loses the flag. A
                            // record not marked downloaded but in state DOWNLOADED either gets the
                            // flag back (file present) or is reset to NONE (file missing). Each
                            // correction asks for a refresh.
                            if (item.downloaded) {
                                boolean fileExists = cache_enabled && activity.cachedFileExists(item.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setDownloadedFlag(url, false);
                                    needRefresh = true;
                                }
                            }
                            else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cache_enabled && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }

                            CacheItem.CacheState cacheState = item.state;

                            // Items still QUEUED are handed to the cache service again when
                            // auto-download is on. Live streams and items that are not
                            // downloadable are skipped.
                            if (queue_enabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // restart downloads that are still queued
                                if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // make sure to update to correct state if audioService isn't active
                                if (!audioServiceIsPlayingThisPlaylist || !isAudioServiceItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The service's current track then takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves that record as it is.
                        if (audioServiceIsPlayingThisPlaylist && isAudioServiceItem) {
                            boolean update = false;
                            if (activity.audioService.isPlaying()) {
                                update = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                update = true;
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }

                            if (update) {
                                needRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded flag and DOWNLOADED state
                    // are reconciled; PLAYING and STREAMING states are left alone because there is
                    // nothing to compare them with.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // A downloaded record whose file still exists jumps to the next item
                            // via continue, so it never sets needRefresh.
                            if (item.downloaded) {
                                boolean fileExists = cache_enabled && activity.cachedFileExists(item.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setDownloadedFlag(url, false);
                                }
                                else {
                                    // file is still cached, nothing to update
                                    continue;
                                }
                                needRefresh = true;
                            }
                            else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cache_enabled && activity.cachedFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is what doInBackground returned; the whole list is redrawn once here
            // instead of once per corrected item.
            final boolean needRefresh = ((Boolean)result).booleanValue();

            if (isCancelled()) {
                return;
            }

            if (needRefresh && activity.recyclerView != null) {
                // refresh the view once everything is done.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
//</editor-fold>

    private CacheSyncTask cacheSyncTask;

    /**
     * False when there is no cache service or the file name is null or empty. Otherwise the name
     * is resolved inside the cache directory, so "a.mp3" is checked as the file a.mp3 under that
     * directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }
//</editor-fold>

//<editor-fold desc="Track Info Support">

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown with showDialog: DIALOG_TRACK_INFO (2) shows the gathered
     * details, and DIALOG_WAIT (3) is the progress dialog shown while the metadata is fetched.
     */
    private static final int DIALOG_WAIT = 3;

    /**
     * trackInfoView is the layout inflated in onCreateDialog. The trackInfo* strings hold what
     * onPrepareDialog copies into it, and they are saved in onSaveInstanceState so a recreated
     * dialog shows the same content and scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * pendingItem is the track whose details are being fetched and pendingTask the running fetch.
     * Both are cleared on a result, a cancel or a failure. A non-null pendingItem is what makes
     * preparing DIALOG_WAIT start a fetch.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    volatile String lastFailedHtml;
    boolean showingTrackInfo;

    /**
     * True for any non-null URL other than lastFailedHtml, false for null. Preparing DIALOG_WAIT
     * uses it to decide whether a live stream gets a Shoutcast query or is shown at once with
     * empty metadata.
     */
    private boolean hasNewHtml(String s) {
        return (s != null && !s.equals(lastFailedHtml));
    }

    /**
     * Used for live streams and for assets whose file could not be opened. The pending fetch state
     * is cleared at once; the handler then removes the wait dialog, composes the texts and shows
     * the info dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_WAIT);

                    // Metadata counts as present only when it is non-null and not the shared empty
                    // instance, compared by reference. A non-empty song title is appended after a
                    // blank line, so item "Radio" playing "Tune" gives "Radio", an empty line,
                    // then "Tune".
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        final String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // (status non-zero means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams supply no artist, album or year, so these are blanked and the
                    // previous track's values cannot reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top. showingTrackInfo lets
                    // onPrepareDialog fill the views, and it is saved so the dialog is filled
                    // again after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to R.string.track_has_no_title when empty. Artist, album, year,
            // Shoutcast and description sections then follow one rule: heading, divider line and
            // text are VISIBLE only when the value is non-empty, otherwise GONE, and each view may
            // be absent from the layout.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has processed the
                            // description text just set; trackInfoScrollY is 0 for a new dialog
                            // and the saved offset after recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT) {
            // The fetch route depends on the item: live streams query Shoutcast status, assets
            // read metadata from the bundled file, and everything else goes to a remote metadata
            // task. Each route stores its task in pendingTask so a cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live stream whose URL equals lastFailedHtml skips the query and is shown
                    // at once with empty metadata.
                    if (hasNewHtml(item.url)) {
                        ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                // Shared result handler for assets and remote files. The embedded title wins when
                // non-empty, else the playlist title is used; album, artist and year come straight
                // from the metadata, and the Shoutcast section is blanked.
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(ShoutcastMetadata metadata) {
                        final String title = metadata.getTitle(), album = metadata.getAlbum(), artist = metadata.getArtist(), year = metadata.getYear();
                        pendingTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_WAIT);

                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // An asset's path is prefixed with the playlist's folder when one is set: folder
                // "sounds" and url "a.mp3" open "sounds/a.mp3", while an empty or missing folder
                // opens "a.mp3". If openFd throws IOException, the dialog still appears with the
                // playlist's own title and description.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything else is fetched by URL through RemoteMetadataTask.
                MetadataTask metadataTask = new RemoteMetadataTask(metadataListener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[]{item.url});
                return;
            }

            // With no pending item there is nothing to fetch, so the wait dialog is removed on the
            // next handler turn instead of staying open.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_WAIT);
                    }
                });
            }
        }
    }
//</editor-fold>

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference; that reference can yield null, so
        // the code after it checks audioService again. It redraws the player, restarts blinking
        // when paused on this list, reconciles the two playlists and finally runs any pending
        // autoplay.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlayerState();

            if (audioService != null) {
                // start blink timer if paused
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // A service with no list, or an empty one, is given this screen's list. If the service
            // already holds the same playlist, this screen adopts the service's instance instead,
            // so both share one current index and playback state, and the adapter is pointed at
            // it.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter pa = adapter != null ? (PlaylistAdapter) adapter : null;
                    if (pa != null) {
                        pa.setPlaylist(oldPlaylist);
                    }
                }

                // The AutoPlayTrack index from the launching intent wins over startFromFirst; both
                // are consumed here so the track plays once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // Icons are redrawn now that the service can supply the modes when neither the
            // preferences nor a playlist do.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared "audio_cache.dat" cache, then merges and deletes the cache file named
        // after this screen.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461676_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            trackInfoTask = null;
        }
    };

//<editor-fold desc="Instance Variables">
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The list this screen shows. It is built from resources in onCreate, replaced by the
     * manager's broadcasts, or swapped for the service's own instance when both hold the same
     * playlist.
     */
    private Playlist playlist;
    private MetadataLoader trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; the track-info code posts its dialog work here.
     */
    private final Handler handler = new Handler();
//</editor-fold>

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

//<editor-fold desc="Activity States">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners, restores track-info and refresh state from the bundle,
        // reads the autoplay extra, and then either builds the playlist or waits for the manager's
        // broadcast, depending on whether the manager is busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461676_activity_title);

        // The music controls are inflated into the ViewStub. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them
        // repeatedly; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // get track info state
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState, so renaming one means changing both places.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = (AudioItem)parcelable;
            if (pendingItem != null) {
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461676_PlaylistManager.getCurrentPlaylist();
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown straight away, before the service connects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The autoplay index is read only on a fresh start, so a recreation does not start the
        // track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // While the manager is loading or expanding, no new load is started here; its broadcast
        // will deliver the list.
        boolean defaultPlaylist = !Audio461676_PlaylistManager.isLoadingOrExpanding(this);

        if (defaultPlaylist) {
            // An expandable list is loaded from the saved file with a maximum age of one day (1000
            // * 60 * 60 * 24 = 86,400,000 ms), or 0 when track info is showing or being fetched.
            // The refresh item is kept in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461676_track_types, R.array.Audio461676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A list that is not expandable is built directly from the four resource arrays.
                // It gets the same file name and playlistId (this class's name) that
                // expandPlaylist uses, plus the current repeat and shuffle modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio461676/playlist_55";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio461676_track_files, R.array.Audio461676_track_titles, R.array.Audio461676_track_descriptions, R.array.Audio461676_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start with the manager busy, the expandable and refresh flags are derived
            // here; after recreation they came from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461676_track_types, R.array.Audio461676_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh item usually does not exist yet at this point, so showRefreshAction only
            // records the request, and onCreateOptionsMenu acts on it.
            if (Audio461676_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // remember the display rotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyThemeColors to take the tint from the toolbar theme instead of an explicit
        // color.
        applyThemeColors(-1);
    }

    /**
     * -1 derives the active tint from the toolbar theme's control color; any other value is used
     * as given. The inactive tint starts equal to the active one and becomes the theme's muted
     * version of it when a toolbar theme exists. Transport buttons, title and time labels get the
     * active tint; shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeTint = primaryColor;
            }
        }
        else {
            activeTint = toolbarColor;
        }
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // -1 means the swatch supplied no toolbar color, and the controls' background is left
        // unchanged; the tint color is passed on and is treated the same way by applyThemeColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(tintColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onStart() {
        // Binds the audio service, registers the three receivers, redraws the player, then starts
        // and binds the cache service and registers its receiver. onStop undoes each step.
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // bindingPending covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. onStop unbinds when either flag is set.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this process reach them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws with whatever service reference is still held from an earlier binding;
        // onServiceConnected redraws again once the new binding is up.
        refreshPlayerState();

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461676_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position is stored on every pause, so restoreListPosition can return to it
        // after a reload or recreation.
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding, which
        // avoids two writes of the same file. Then the sync task is cancelled, both services are
        // unbound and all receivers are unregistered.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio461676_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes refreshPlayerState set the title from the service
        // again on the next start, because its condition checks for a null view.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // The cache service was also started with startService, so unbinding here does not end
        // work it has started.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled and the pending item dropped so no result arrives for a
        // destroyed activity; the blink timer is stopped before super runs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
//</editor-fold>

//<editor-fold desc="Playlist Management">
    private boolean playlistExpandable;
    private boolean startFromFirst;

    /**
     * Hands the manager a playlist built from only the file name, load mode, current modes and
     * playlistId, then asks it to expand the four resource arrays into "Audio461676_playlist.json"
     * and save afterwards. The refresh progress shown here ends on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461676_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio461676/playlist_55";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio461676_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461676_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461676_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461676_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461676_track_types);

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461676_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. Pending autoplay plays only when the service is stopped, or is paused on another
     * playlist. Example: the service is paused on this same list; the autoplay index is consumed
     * but nothing starts, so the paused track is not replaced.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter audioAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio461676);
            recyclerView.setAdapter(audioAdapter);
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean active = audioService.isStopped();
                if (active || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirst = false;
            }
            else if (startFromFirst) {
                boolean isSame = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean active = audioService.isStopped();
                if (active || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                startFromFirst = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for an item that is no longer positioned,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index first, even when the service is missing. Nothing is sent if
     * the adapter has no item at the index. Otherwise the service gets this list and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(final int index) {
        // update index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;

            // When not bound, the play intent itself is used to bind, so onServiceConnected runs
            // and redraws; when bound, the player is redrawn at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Repeat and shuffle choices persist in this named preferences file, separate from the
     * activity's own getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the list, redraws the icon, commits the choice under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffling reorders this screen's list and, unless it is the identical list, the service's
     * list too, so a shared instance is not shuffled twice. The choice is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.isIdenticalTo(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins. The playlist, the service and finally OFF are consulted only
     * when the preferences object is null, since getStoredRepeatMode otherwise falls back to OFF
     * itself.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * An unset key reads as OFF; valueOf throws IllegalArgumentException if the stored string
     * names no RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the stored "listIndex", or to the top (0) when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. The playlist's playback state and current index are written alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If a refresh was requested before the item existed (startProgressWhenReady), the
        // progress is started now that the item can show it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeOptionItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOptionItem != null) {
                    shuffleModeOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeOptionItem = subMenu.findItem(menuId);
                if (repeatModeOptionItem != null) {
                    repeatModeOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updateAdapter's
                // restoreListPosition returns to the same place when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The shuffle entries leave result false, so super.onOptionsItemSelected also sees
            // them; the repeat entries return true only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                // Share text: while a track is loaded, the now-playing text (unless it is the "no
                // track" text) is wrapped in R.string.listening_to and a shareable URL is appended
                // after a space. Otherwise the playlist's current item goes through
                // buildShareText, and an empty result falls back to "listening to" plus the app
                // name.
                String url = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, description);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildShareText(playlist.getCurrentItem());
                }

                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(share);
                result = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent as an intent to the service; without a service the item is still
                // reported as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }
//</editor-fold>

//<editor-fold desc="Context Menu">

    private final static int CONTEXT_SET_RINGTONE = Menu.NONE + 1;
    /**
     * Menu.NONE is 0, so these group ids run from 1 to 19 with gaps. The group id picks the action
     * and the item id carries the playlist position. The three set-sound ids also serve as
     * permission request codes.
     */
    private final static int CONTEXT_SET_NOTIFICATION_SOUND = Menu.NONE + 2;
    private final static int CONTEXT_SET_ALARM_SOUND = Menu.NONE + 3;
    private final static int CONTEXT_SHARE = Menu.NONE + 4;

    private final static int CONTEXT_PLAY = Menu.NONE + 14;
    private final static int CONTEXT_PLAY_NO_CACHE = Menu.NONE + 15;
    private final static int CONTEXT_PAUSE = Menu.NONE + 16;
    private final static int CONTEXT_STOP = Menu.NONE + 17;
    private final static int CONTEXT_FORGET_PROGRESS = Menu.NONE + 18;
    private final static int CONTEXT_TRACK_INFO = Menu.NONE + 6;
    private final static int CONTEXT_QUEUE = Menu.NONE + 11;
    private final static int CONTEXT_DOWNLOAD = Menu.NONE + 12;
    private final static int CONTEXT_CANCEL = Menu.NONE + 13;
    private final static int CONTEXT_DELETE = Menu.NONE + 19;

    // sound types passed to SetRingtoneService
    private final static int SOUND_TYPE_RINGTONE = 1;
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    /**
     * Gates for the context entries: ringtone, notification and alarm start disabled, sharing
     * starts enabled, and shareMenuEnabled controls the options-menu share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(CONTEXT_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
        if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
            // Entry choice by cache state: a cached file offers delete; a QUEUED or DOWNLOADING
            // item offers cancel; anything else offers both "download and play" and "download".
            // Without a cache service the state counts as NONE.
            CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
                menu.add(CONTEXT_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(CONTEXT_QUEUE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Each sound entry first needs WRITE_SETTINGS. If it is missing, the user is sent to
            // the system screen, and onActivityResult resumes the same request.
            case CONTEXT_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(CONTEXT_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsAccess(CONTEXT_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(CONTEXT_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsAccess(CONTEXT_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(CONTEXT_SET_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsAccess(CONTEXT_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_SHARE: {
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String url = buildShareText(item);
                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, url);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Storing the item and showing DIALOG_WAIT is all that is needed; preparing that
            // dialog starts the fetch.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;
            }

            // For the service's current track on this list, playback also seeks back to 0. Either
            // way the cache service's stored progress for the URL is zeroed when it is bound, and
            // the rows are redrawn.
            case CONTEXT_FORGET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    final boolean audioServiceIsPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    final boolean forThisTrack = audioServiceIsPlayingThisPlaylist && playlist.isCurrentIndex(position);
                    if (forThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_STOP: {
                // Stop and pause act only when the chosen row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null) {
                    final boolean audioServiceIsPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioServiceIsPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case CONTEXT_PAUSE: {
                if (audioService != null && playlist != null) {
                    final boolean audioServiceIsPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioServiceIsPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            // PLAY and PLAY_NO_CACHE both go through playTrack in the same way.
            case CONTEXT_PLAY: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_PLAY_NO_CACHE: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Builds a PLAY intent for this position and list, wraps a manager load intent for the
            // saved playlist file inside it, and hands the play PendingIntent to the download. The
            // service plays the track once the download completes. Without a bound cache service,
            // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
            case CONTEXT_QUEUE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        int requestId = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461676_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        Intent serviceIntent = Audio461676_PlaylistManager.createLoadIntent(this, "Audio461676_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // a later request is not merged with an earlier matching PendingIntent.
                        PendingIntent pendingService = PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", pendingService);
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.url, false, true, pendingPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without autoplay, through the bound cache service or a DOWNLOAD intent;
            // live and non-downloadable items are skipped.
            case CONTEXT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_CANCEL: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent path here.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            case CONTEXT_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Records the request first so it survives the permission flow. Without storage write
     * permission, a rationale dialog may come before the request, and the request code is the
     * action's group id so onRequestPermissionsResult can map it back. With permission, the sound
     * is applied at once and the pending state cleared.
     */
    private void setSystemSoundWithPermission(int type, int trackIndex) {
        pendingAction = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio461676.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the menu group to the sound type code sent to SetRingtoneService: ringtone 1,
            // notification 2, alarm 4.
            switch (type) {
                case CONTEXT_SET_RINGTONE: {
                    applySystemSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_SET_NOTIFICATION_SOUND: {
                    applySystemSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_SET_ALARM_SOUND: {
                    applySystemSound(trackIndex, SOUND_TYPE_ALARM);
                    break;
                }
            }
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons; it tells OK from Cancel by the button id it
     * receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system "modify system settings" screen for this package with request code 50;
     * declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsAccess(int type, int trackIndex) {
        pendingAction = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) the app needs no special grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingAction != -1 && pendingTrackIndex != -1) {
                        setSystemSoundWithPermission(pendingAction, pendingTrackIndex);
                    }
                }
                else {
                    pendingAction = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of NONE
     * means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast; only the last path starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void applySystemSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three SOUND_TYPE codes throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Appends album, artist and year in parentheses, comma-separated, skipping empty ones.
     * Example: title "Song" with artist "Band" and no album or year gives "Song (Band)", then " "
     * plus the URL when it is shareable. Without a title, only the URL is used.
     */
    private String buildShareText(AudioItem item) {
        String url = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isUrlShareable()) {
                    url = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    url = title;
                }
            }
            else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    url = item.url;
                }
            }
        }

        // Every result goes through R.string.listening_to, including an empty one when the item is
        // null or has neither title nor URL.
        return getString(R.string.listening_to, url);
    }

//</editor-fold>

//<editor-fold desc="Event Handlers">

//<editor-fold desc="Inner Class: AudioServiceReceiver">
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's list, so events
         * for another playlist never touch these views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");

                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar, and
                    // stops any blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A stop blanks the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        refreshPlayerState();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }

                    // Paused starts blinking the elapsed time; Playing redraws the whole player
                    // first, which also restarts the progress loop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached; after onStop it
                // stays null until refreshPlayerState looks it up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "no track". While stopped, new text blanks the title instead,
                // unless the title already reads "no track".
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
//</editor-fold>

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A LOADED broadcast starts a new CacheSyncTask only when none has been created or the
         * last one has FINISHED. Every cache broadcast, LOADED, DOWNLOADED or DELETED, redraws the
         * rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461676.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts and takes no action on
         * them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist.getCurrentIndex());
                }
                else {
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this list, previous and next go to the service. Otherwise only
            // the list's own cursor moves and the rows are redrawn, so the next play starts from
            // the new index.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu created later does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
//</editor-fold>

    private void refreshPlayerState() {
        // Looks the seek bar up afresh on each call. When the service plays this list, it sets the
        // maximum, position and times, installs the seek listener and updates the buttons.
        // Otherwise it disables the bar, zeroes both times, shows "no track" and redraws the rows.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is stored, or it
                    // reads "no track", so an error message set from an ERROR broadcast stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater loop; it reschedules itself only while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each refresh. A user drag seeks the service only
                // while it plays this list, but the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load "Audio461676_playlist.json", passing the maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.action.LOAD", null, this, Audio461676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461676_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's current playlist is set before the SAVE intent starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev704580.app868486.Audio461676.PlaylistManager.action.SAVE", null, this, Audio461676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461676_playlist.json");
        Audio461676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * serviceBound and bindingPending track the player binding; autoPlayTrack is -1 when no track
     * is waiting to play; playbackSource is refreshed from PodcastPreferences in onStart.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private int autoPlayTrack = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Pause is visible only while the service plays this list; play is visible in every other
     * case. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a service and a playlist, when isSamePlaylist matches the service's list;
     * most UI updates from the service depend on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible, so a paused track's
     * time blinks. Nothing flips while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the label visible; it does nothing until the label has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; every other mode
     * restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and ONE_TRACK end with the active tint;
     * OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws the position and elapsed time from the service, showing "0:00" when the position is
     * -1, and posts itself again after 1000 ms while the service is playing. Once playback stops,
     * the loop ends until refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text rather than queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before showing it, so the title survives recreation and the
     * "no track" comparisons elsewhere see it even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
