/*
 * Drives a screen that lists the tracks of one playlist and controls their playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloads of remote files. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio459785_PlaylistManager service, which returns the result through its static cached playlist
 * and a local broadcast. The audio service reports state, position, now-playing text and errors by
 * local broadcasts that set the seek bar, time labels, play and pause buttons and title, while
 * CacheSyncTask checks cached files against the disk off the main thread. A row's context menu
 * uses its group id to choose sharing, track details, download actions or setting the file as a
 * system sound, the last going through a settings-write and storage permission chain. onStart
 * binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters them, so bindings and receivers live only between those two calls.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Audio459785 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker object shared by every instance of this activity, because the field is static;
     * isParentReachable passes it this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459785_activity_title);
    }
    
    private static boolean initialized = true;
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Last text given to setStatusText, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Tint for active controls and for inactive indicators. Both start as the same ARGB constant
     * and are replaced in applyToolbarColors, which onCreate calls with -1 to take them from the
     * toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row position carried across the
     * asynchronous permission dialog, the system permission request and the write-settings screen.
     * A value of -1 in either means nothing is pending, and the paths that end the chain, granted
     * or refused, put both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Switches for the context-menu entries. onCreateItemContextMenu adds the ringtone,
     * notification and alarm entries only when their flag is true, and onContextItemSelected
     * checks the same flag again, so with the values set here only the share entry of these four
     * is offered.
     */
    private boolean ringtoneActionEnabled = false;

    private boolean notificationActionEnabled = false;

    private boolean alarmActionEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Set true when the platform asks for a retained non-configuration instance and set false
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingPending becomes true as soon as
     * bindService is called and is cleared only in onStop, so onStart never asks for a second
     * binding while one is on its way or already made, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the binding is made. It takes the service object out of the
        // binder and brings the controls up to date, then reconciles playlists: an empty service
        // receives this activity's list, and a service holding the same list lends its own
        // instance to this activity and the adapter. Finally it consumes one pending autoplay
        // request and refreshes the shuffle and repeat icons.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, which works only for a binder handed out inside
            // this process. The service taken from its reference may be null, so each use below
            // checks it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            updatePlaybackUi();
            // blink the elapsed time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                // if the service doesn't have a playlist, then assign the same one currently assigned to this activity
                Playlist servicePlaylist = audioService.getPlaylist(); 
                // A null or empty service playlist is replaced by this one. startIndex is reset to
                // 0 and the start-pending flag cleared together, the same pair of calls that
                // playTrack and the pause, stop and reset menu actions make.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track number from the launch intent wins over playlistLoadPending, and each is
                // consumed once. For a launch with AutoPlayTrack 3, playTrack(3) runs here and
                // autoPlayIndex drops back to -1, so a later reconnect does not start it again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // Called even when no playlist exists yet, because getPlaylistMode and getRepeatMode
            // read the saved preferences first and need no playlist.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the old reference, so code that tests
            // it for null still sees a service object until onDestroy sets it to null.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private MetadataLoader cacheObserver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio459785_cache.dat");
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    
    /**
     * Gives audio_event: the fixed prefix lowercased, plus the _event suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and removed in
     * onStop, so the controls follow the service only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while audioService is null or holds a playlist that is
            // not the same as this one, so another list's playback never moves these controls;
            // updatePlaybackUi shows that case as no track.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                
                // The state extra must hold the name of a PlaybackState constant. valueOf throws
                // for any other name, and a missing extra gives null, which also throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                // Preparing shows the pause button at once and zeroes the progress and elapsed
                // time, so the controls look active before the track starts; any pause blink is
                // stopped.
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped blanks the title but leaves the no_track message in place, so a stop
                // while nothing was loaded keeps saying so.
                case Stopped:
                    resetSeekBar(Audio459785.this);
                    setPlayPauseVisible(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    setPlayPauseVisible(true);
                    resetBlink();
                    break;
                // Paused shows the play button and starts blinking the elapsed time, which
                // resetBlink ends on the next Preparing, Playing or Stopped broadcast.
                case Paused:
                    setPlayPauseVisible(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // The list is redrawn after every state change so the adapter can show the new
                // state of its rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updatePlaybackUi
                // sets from getDuration. Nothing happens before the seek bar is found or after
                // onStop has cleared it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
    
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // the service is stopped is blanked unless the title already shows no_track: with
                // the title showing an old track name, a stopped service's text yields an empty
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync starts only on the LOADED broadcast and only when no earlier task is running,
            // so at most one CacheSyncTask started here works at a time. DOWNLOADED and DELETED,
            // like LOADED, redraw the list.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                cacheTask.owner = Audio459785.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Text and scroll position for the track-info dialog (id 2). applyTrackInfo fills the strings,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * trackInfoItem is the row whose details the progress dialog (id 3) is fetching, and
     * pendingTask the task doing it. Both go back to null when the result arrives, when the asset
     * cannot be opened, or when the dialog is cancelled during a fetch, and onDestroy cancels a
     * task still running.
     */
    AudioItem trackInfoItem;
    MetadataTask pendingTask;

    /**
     * True only when the cache service is bound, the name is non-empty, and a file of that name
     * exists directly inside the cache directory. A null or empty name counts as missing.
     */
    private static boolean isCacheFileReady(Audio459785 activity, String fileName) {
        boolean result = false;
        if (activity.cacheService != null && fileName != null && fileName.length() > 0) {
            File cacheFile = new File(activity.cacheService.getCacheDirectory(), fileName);
            if (cacheFile.exists()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Reconciles the cache service's records for every row with the files on disk and, when the
     * audio service is bound, with what it is playing. It runs in the background and reads the
     * owner's fields directly, so owner must be set before execute. The return value tells
     * onPostExecute whether any record changed and the list needs redrawing.
     */
    static class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio459785 owner;
        
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean listChanged = false;
            // Without a playlist or a bound cache service, the task changes nothing and returns
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With another list playing, isThisPlaylist is false, so below every PLAYING
                    // or STREAMING mark is reset and no row is marked as playing, whatever
                    // isSameTrack says about AudioItem.empty().
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before every row, so the cancel(true) issued from onStop stops
                        // the scan between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // A downloaded flag survives only when caching is enabled and the
                                // file is present. With caching turned off, fileExists stays false
                                // and every downloaded row loses its flag in this pass.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = isCacheFileReady(owner, cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        // file is gone!
                                        owner.cacheService.setDownloadedFlag(itemUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // think we have downloaded the file; make sure the file exists
                                    boolean fileExists = false;
                                    // State DOWNLOADED without the flag: a present file gets the
                                    // flag set, a missing one sends the state back to NONE, and
                                    // both count as a change.
                                    if (cachingEnabled) {
                                        fileExists = isCacheFileReady(owner, cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloadedFlag(itemUri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are passed to download only when auto-download is on
                                // and the item is a downloadable, non-live file. Such a call does
                                // not count as a change here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        owner.cacheService.download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track in this list is turned into STOPPED.
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service, even when hasItem is false for it. A stopped
                            // service leaves its mark unchanged.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; PLAYING, STREAMING and
                    // QUEUED marks are left alone.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = isCacheFileReady(owner, cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        // file is gone!
                                        owner.cacheService.setDownloadedFlag(itemUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // think we have downloaded the file; make sure the file exists
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = isCacheFileReady(owner, cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloadedFlag(itemUri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }
        
        @Override
        protected void onCancelled() {
        }
        /**
         * Runs on the main thread. A cancelled task, an unchanged cache or a screen without its
         * recycler leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The sync task now running, if any. onStop cancels it and sets it to null, and also unbinds
     * the cache service the task reads.
     */
    CacheSyncTask cacheTask;

    private boolean blinkState = false;
    /**
     * Each time the timer runs this runnable, the elapsed-time label flips visibility. blinkState
     * starts false, so the first tick hides the label, the second shows it, and so on. resetBlink
     * stops the timer and makes the label visible again, because a stop between ticks could leave
     * it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * metadata callbacks use it to open and close dialogs.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * -1 means not yet read. onCreate fills it with the app's accent color, and it is passed to
     * AppUtils.getAppName when building the fallback share text.
     */
    int appColor = -1;
    
    /**
     * URL compared by isNewHtml: a live item whose URL equals this value skips the metadata fetch
     * and opens the dialog without stream details. It is saved to and restored from the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads the saved list or builds one at once, and whether onStop saves and onRestart
     * reloads or expands. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, playTrack(0) runs once both the playlist and the service are ready, unless an
     * autoplay index takes precedence; onCreate clears it.
     */
    private boolean playlistLoadPending;
    /**
     * Starts an expansion. The manager receives builder settings (key, load mode, saved shuffle
     * and repeat modes, this class's name as id) through its static cached playlist. The intent
     * carries the four resource-array ids and the file name to save the result to. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with an
     * ERROR_EXPANDING status, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459785_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = KV_CACHED_PLAYLIST;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Stored before startService, so the cached playlist is in place before the manager can
        // handle the intent.
        Audio459785_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459785_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459785_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459785_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459785_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Shows the current playlist. The first call creates the adapter, later calls give the
     * existing adapter the new list, and then the saved scroll row is restored. It then consumes a
     * pending autoplay request, but starts playback only when the service is stopped, or paused on
     * a different list, so a track already playing or paused in this list is left as it is.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459785));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 with the service paused on this same list does not play.
            // autoPlayIndex is still reset to -1, so the request is dropped rather than kept for
            // later.
            if (autoPlayIndex >= 0){
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                }
                else if (audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                playlistLoadPending = false;
            }
            else if (playlistLoadPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                playlistLoadPending = false;
            }
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Starts playback of one row. It sets the playlist's current index, hands the whole playlist
     * to the service, and sends the service its play action with the row as TRACK_INDEX. When no
     * adapter has the row or the service is not bound yet, nothing more happens, although the
     * playlist's current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position); 
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Dropping the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text, because that method refreshes the title whenever trackTitleView is
            // null.
            trackTitleView = null;
            
            // The same play intent is used as the bind intent when no binding exists.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState under listIndex in this activity's private
     * preferences, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index. commit writes synchronously, so the values are stored
     * before onPause returns. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
    
    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file that getPreferences uses for scroll state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }
    

    /**
     * Applies a repeat mode to the service, this playlist, the icon and the REPEAT_MODE
     * preference, then shows the message when it is non-empty. Either holder may be missing; the
     * preference is written regardless, and getRepeatMode reads it back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
    
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, shuffling on SHUFFLE.
     * The service list is shuffled only when it is a different object from this non-null playlist,
     * so a shared list is shuffled once, not twice; with this playlist null it is not shuffled
     * either. The mode is stored under PLAYLIST_MODE and the message shown when non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { // re-shuffle new list
                boolean sameInstance = playlist != null ? servicePlaylist.isIdenticalTo(playlist) : true;
                if (!sameInstance) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
    
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message); 
        }
    }
    
    /**
     * The saved preference decides. Because getSavedPlaylistMode supplies SEQUENTIAL as its
     * default, it returns null only when the preferences object is null, so the fallbacks to this
     * playlist, the service and finally SEQUENTIAL are reached only then.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Same order as getPlaylistMode: the saved REPEAT_MODE with OFF as its default, then the
     * playlist, the service and OFF, the later ones reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * valueOf throws IllegalArgumentException when the stored string is not the name of a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        return mode;
    }
    
    /**
     * As in getSavedRepeatMode, a stored string that names no ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        return mode;
    }

    /**
     * Inflates the list menu and trims it. The share item is pinned as an action or removed
     * according to showShareAction, and the refresh item is kept only when needRefreshAction is
     * set. A refresh requested before the menu existed, remembered in startProgressWhenReady,
     * starts its spinner here once the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * refreshMenuItem is null until the menu is built, or when refresh is not offered.
     * startProgressWhenReady remembers a spinner request made in that time and is saved with the
     * instance state. needRefreshAction says whether refresh belongs in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Expands the refresh item's action view. When the item does not exist yet, the request is
     * deferred to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Runs each time the menu is about to show, so the checked submenu entries follow the current
     * modes even after they were changed with the toolbar buttons. Any shuffle mode other than
     * SEQUENTIAL checks the on entry; repeat modes other than ALL_TRACKS and ONE_TRACK check the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        MenuItem subitem;
        
        // shuffle menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        // repeat menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Repeat entries act only when a playlist exists. Shuffle entries act even without one but
     * leave handled false, so the result for them comes from the superclass. Share builds text
     * from the service's loaded track, else from this playlist's current row, else from the app
     * name, and sends it with ACTION_SEND.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
        {
            // Example: a service track titled Song with a shareable URL gives the listening_to
            // text for Song, a space and the URL. A track whose title is no_track contributes only
            // its URL.
            String shareText = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isUrlShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentTrack.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getListeningToText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                String appName = AppUtils.getAppName(this, appColor);
                shareText = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll row is saved first, so the list returns to it through refreshPlaylistView
        // when the expansion completes.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * True when the service is bound and holds a playlist that isSamePlaylist considers the same
     * as this one. The controls and broadcast handling use it to ignore other playlists' playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Builds the row's context menu. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Group 6 (track info) needs
     * an item, groups 1 to 4 follow their flags, and a downloadable, non-live item gets download
     * entries chosen by its cache state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneActionEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationActionEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmActionEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without a bound cache service the state counts as NONE and isCached is not
            // consulted, so both download entries (11 and 12) are offered. A cached file offers
            // deletion (19), and a queued or downloading one offers cancellation (13).
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu; the item id is the row position.
     * An id of -1 and unknown groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1: // set ringtone
            if (ringtoneActionEnabled) {
                // The sound actions check the system settings-write permission first and the
                // storage permission second. requestWriteSettings remembers the action and row so
                // onActivityResult can continue the chain.
                if (!canWriteSettings()) {
                    requestWriteSettings(1, position);
                }
                else {
                    ensureStoragePermission(1, position);
                }
            }
            break;
        case 2: // set as notification sound
            if (notificationActionEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(2, position);
                }
                else {
                    ensureStoragePermission(2, position);
                }
            }
            break;
        case 3: // set as alarm sound
            if (alarmActionEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(3, position);
                }
                else {
                    ensureStoragePermission(3, position);
                }
            }
            break;
        case 4: // share
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        String shareText = getListeningToText(mediaItem);
                        if (shareText.length() == 0) {
                            String appName = AppUtils.getAppName(this, appColor);
                            shareText = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Only remembers the row and opens the progress dialog (id 3). onPrepareDialog starts the
        // metadata fetch, and onTrackInfoLoaded later swaps in the details dialog (id 2).
        case 6: // track info
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(position);
                if (mediaItem != null) {
                    trackInfoItem = mediaItem; 
                    showDialog(3);
                }
            }
            break;
        case 11: // play now
        {
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(position);
                if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.streamType.isLive()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(). The
                    // platform treats PendingIntents with equal intents and the same request code
                    // as one, so a later request would otherwise reuse an earlier one's extras.
                    int requestCode = RequestCodes.next();
                    
                    Playlist savePlaylist = playlist;
                    String extraTitle = mediaItem.title;

                    // Builds the play request to be fired after the download. It carries the row
                    // index, this playlist's id, the manager's action prefix, the title when
                    // present, and a PendingIntent that loads the saved playlist file.
                    Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    if (savePlaylist != null) {
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", savePlaylist.id);
                    }
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459785_PlaylistManager.getActionPrefix());
                    if (extraTitle != null && !extraTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", extraTitle);
                    }
                    Intent resultIntent = Audio459785_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME); 
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), resultIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes by a DOWNLOAD intent with AUTOPLAY true, and startService
                        // starts the service if it is not running.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(mediaItem.url, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", mediaItem.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        String message = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12: // stream and download
            // Downloads without autoplay, again directly or by intent; live streams and
            // non-downloadable items are skipped.
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(position);
                if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.streamType.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(mediaItem.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", mediaItem.url);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // cancel streaming and download
            // Cancelling needs the bound service; with none bound, the entry does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem mediaItem = playlist.getItem(position);
                if (mediaItem != null) {
                    cacheService.cancelDownload(mediaItem.url);
                }
            }
            break;
        case 14: // add to player
            playTrack(position); 
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 15: // play now
            playTrack(position); 
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause
            // Pause and stop act only on the row that is the service's current track in the same
            // playlist, so choosing them on another row does nothing.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18: // Reset
            // On the current track the service also seeks to 0. Any other row only has its stored
            // progress set to 0 through the cache service. The list is redrawn only when something
            // was reset.
            if (audioService != null && playlist != null) {
                boolean changesMade = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    changesMade = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(position), 0);
                    changesMade = true;
                }
                if (changesMade) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // free storage space
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(position);
                if (mediaItem != null) {
                    // Deletion goes through the bound cache service, or else through a DELETE
                    // intent carrying the URL.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(mediaItem.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", mediaItem.url);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of the sound actions. It stores the action and row. When storage permission is
     * already granted it runs setAsRingtone at once. Otherwise it shows the explanation dialog
     * when the platform asks for one, or requests the permission with the action code as request
     * code, so onRequestPermissionsResult can pick the sound type from it.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first when the system says so
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes asks the platform with permissionRequestCode as the request code. No, or a
                // cancelled dialog, clears the pending action, so nothing runs later.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    ActivityCompat.requestPermissions(Audio459785.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) 
                            {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Action codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other code
            // runs nothing but still clears the pending values.
            switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by the back key, which calls neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Request codes 1 to 3 come from ensureStoragePermission and run setAsRingtone for the stored
     * row, with the matching type, when the first result is a grant. Empty result arrays count as
     * a refusal. Other codes go to the superclass, and the pending values are cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
          case 1:
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          case 2:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          case 3:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }

    /**
     * First step of the sound actions. After the user agrees, the system's write-settings screen
     * for this package opens with request code 50, and onActivityResult picks up the stored action
     * from there.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    
    /**
     * Below API 23 (Android 6.0) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * Code 50 returns from the write-settings screen. The permission itself is checked again: when
     * it now holds and an action is still pending, the chain continues to the storage step;
     * otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row holds an
     * item, the item is not a live stream, and that a ringtone is set only on a device with
     * telephony. It shows a toast and stops at the first failure. The item, the playlist's folder
     * and the sound type then go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. TYPE_ALARM returns alarm_sound, and
     * TYPE_RINGTONE and TYPE_NOTIFICATION return their own strings. Any other value throws
     * IllegalArgumentException with the value in its message.
     */
    private String getSoundTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only and other states fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Created in onCreate. Several handlers call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
        
    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save
     * under PLAYLIST_FILENAME. The manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.action.SAVE", null, this, Audio459785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio459785_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Asks the manager to load the saved list, passing maxAge in milliseconds as the age limit.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.action.LOAD", null, this, Audio459785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * A background of -1 leaves the controls bar as it is. The accent, -1 included, goes to
     * applyToolbarColors, where -1 means the toolbar theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }
    
    /**
     * With accent -1 the accent comes from the toolbar theme's control color, and keeps its
     * previous value when the theme attribute is missing. The inactive color is the theme's muted
     * version of the accent, or the accent itself without a theme. Play, pause, previous, next and
     * the time and title labels take the accent; the shuffle and repeat indicators take the
     * inactive color until updateShuffleIcon and updateRepeatIcon repaint them.
     */
    private void applyToolbarColors(int accent) {
        if (accent == -1) { // from the toolbar theme
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            accentColor = accent;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    private int toolbarColor;
    
    @Override
    protected void setContentView() { 
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Row to play right after launch, read from the AutoPlayTrack extra only on a fresh start; -1
     * means none.
     */
    private int autoPlayIndex = -1;
    /**
     * Sets up the controls bar and the list, restores the saved state, and obtains the playlist.
     * The list is built at once from resources when no expansion is needed; otherwise it is
     * requested from the manager, which answers by broadcast to the receiver that onStart
     * registers. It ends by pointing the volume keys at the music stream and coloring the controls
     * from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio459785_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout instead of taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
 
        if (appColor == -1) {
            appColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A fetch interrupted by recreation, or a details dialog that was showing, marks track
            // info as pending. That later makes the playlist load below use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459785_PlaylistManager.getCachedPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These restore the refresh-menu state, so the spinner and the refresh item come back
            // as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent startIntent = getIntent();
        // Read only on a fresh start: after recreation the launch intent still carries the same
        // extras, and reading them again would replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // When the manager is idle, the list is obtained here. When it is already loading or
        // expanding, its coming broadcast brings the list and only the refresh state is set up.
        if (!Audio459785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio459785_track_types, R.array.Audio459785_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 is 86,400,000 ms, one day; with track info pending, the limit
                // becomes 0 instead.
                long maxAge = 24*60*60*1000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable resources are turned into the playlist right away and shown, with
                // the saved modes and this class's name as playlist id, so no broadcast is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = KV_CACHED_PLAYLIST;
                builder = builder.fromResources(this, R.array.Audio459785_track_files, R.array.Audio459785_track_titles, R.array.Audio459785_track_descriptions, R.array.Audio459785_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // we'll just show the progress indicator
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the refresh flags; after recreation they came back
                // from the saved state.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio459785_track_types, R.array.Audio459785_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio459785_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
    
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Binds the audio service, starts and binds the cache service, registers four local receivers,
     * then refreshes the controls. Each receiver is registered only while its field is null, and
     * onStop sets the fields back to null, so repeated start and stop cycles never register one
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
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
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Returning from the background refreshes an expandable list according to the manager's stored
     * status. EXPANDED expands again, SAVED reloads with a one-day limit, and other statuses leave
     * the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459785_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24*60*60*1000;
                loadPlaylist(maxAge);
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
    
    /**
     * The scroll row and playback index are saved on every pause, so restoreListScroll finds them
     * the next time the list is shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    
    @Override 
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Undoes what onStart set up, in this order. It saves an expandable list unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * four receivers, drops the cached title and seek bar views, and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
    
        if (playlistExpandable && !Audio459785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater loop, which reposts itself only while
        // seekBar is non-null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata fetch still running, drops the service reference and stops the blink
     * timer before the superclass finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED take the manager's cached
     * playlist, reapply the saved modes, merge it with the service's list and show it. NOT_LOADED
     * falls back to an expansion, and ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { 
                // serviceHasPlaylist is computed before this.playlist is replaced, so it compares
                // the service's list with the old one. It is true when the service has no list or
                // the same one, and false without a bound service, which keeps the audioService
                // calls below from running on null.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceHasPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist result = Audio459785_PlaylistManager.getCachedPlaylist();
                if (result != null) {
                    playlist = result;
                    // The modes read above, preferences first, replace whatever the loaded list
                    // holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistIntoService(Audio459785.this, playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
                // No saved list was accepted, so the resources are expanded, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { 
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceHasPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist result = Audio459785_PlaylistManager.getCachedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistIntoService(Audio459785.this, playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager's cached playlist is null.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { 
            }
            else if ("com.mivorio.dev704580.app868486.Audio459785.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. A missing extra means the
                // broadcast is ignored, and only ERROR_EXPANDING has a visible effect.
                String strState = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (strState != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(strState);
                    switch (state) {
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }
    

    /**
     * PLAYLIST_FILENAME names the file the manager saves and loads; KV_CACHED_PLAYLIST is the key
     * given to both builders for this list.
     */
    private final static String PLAYLIST_FILENAME = "Audio459785_playlist.json";
    private final static String KV_CACHED_PLAYLIST = "Audio459785/playlist_11";
    /**
     * The list this screen shows. It may be the very object the service plays, once
     * onServiceConnected or loadPlaylistIntoService shares it.
     */
    private Playlist playlist;
    /**
     * Gives the service a newly loaded list while keeping its place. A service without a list just
     * receives this one. When the service holds a different object that isSamePlaylist does not
     * match, the call returns and the service keeps its own list. A matching list gets the
     * service's current track located in it and the service's playback state copied, then replaces
     * the service's list.
     */
    private static void loadPlaylistIntoService(Audio459785 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Both callers pass activity.playlist, so this compares the service list with the
                // new one; an identical object skips the search.
                if (!servicePlaylist.isIdenticalTo(activity.playlist)) {
                    boolean samePlaylist = servicePlaylist.isSamePlaylist(playlist); 
                    if (!samePlaylist) {
                        return;
                    }
                    // try to find the same track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4 playing track X. If X sits at index 2 of
                    // the new list, index 4 holds another track, so indexOf finds X at 2; failing
                    // that, indexOfUrl matches by X's URL. The index is applied only when
                    // isValidIndex accepts it.
                    boolean sameTrack = false;
                    if (currentIndex != -1) {
                        AudioItem currentTrack = playlist.getItem(currentIndex);
                        sameTrack = AudioItem.areSameTrack(currentTrack, activity.audioService.getCurrentItem());
                    }
                    if (!sameTrack) {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = playlist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentTrack.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) { 
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Brings the controls into line with the service. When no service is bound or it plays another
     * list, everything resets to zero times, the play button and the no_track title. Otherwise the
     * seek bar maximum becomes the track duration and the position and times are filled in, 0:00
     * for a -1 value. The title is refreshed when it may be stale, and while playing a progress
     * update is scheduled one second later.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop sets the field to null; without the seek bar the
        // method does nothing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int maxValue = audioService.getDuration();
                int seekPosition = audioService.getCurrentPosition();
                int duration = audioService.getDuration();
                seekBar.setMax(maxValue);
                
                // The title is refreshed when its view was dropped (as playTrack does), when
                // nothing was shown yet, or when it shows no_track; otherwise broadcasts keep it
                // current.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText(); 
                    setStatusText(nowPlayingText);
                }
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. It seeks only for drags by the user and only
            // while this list is playing, but it moves the elapsed-time label for any user drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            setPlayPauseVisible(audioService.isPlaying());
        }
    }
    
    /**
     * Shows play or pause, never both: playing true shows pause and hides play. A service busy
     * with another list always gets the play button.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playing && !isPlayingThisPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SEQUENTIAL and any unknown mode get the plain icon in the inactive color; SHUFFLE keeps the
     * current drawable and takes the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain drawable,
     * with the accent for ALL_TRACKS and the inactive color for OFF, so OFF and unknown modes look
     * the same.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * One Toast object is reused, so a new message replaces the text of one still showing instead
     * of queueing behind it.
     */
    private Toast toast = null;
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
     * Polls the service once a second while it plays. Each run sets the bar and elapsed time, then
     * reposts itself only if the service still plays, so a pause, a stop, or onStop (which clears
     * seekBar) ends the loop. For a position of -1 the label shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * View lookups here and in setCurrentTime and setStatusText are cached on the first success
     * and retried while they fail.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is stored even when the title view is missing, so onSaveInstanceState still keeps
     * it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Needed after every blink, because the timer may stop while the label is hidden. Nothing
     * happens before the time label has been found.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Static helper that takes the activity explicitly. It re-finds the seek bar when onStop
     * cleared it, and always sets the elapsed time to 0:00.
     */
    private static void resetSeekBar(Audio459785 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }
    
    /**
     * Dispatches on the tapped view's id. Play hands this playlist to the service and plays its
     * current row, or row 0 without a playlist. Previous and next go to the service when it plays
     * this list; otherwise they only move this list's current row and redraw. Shuffle toggles, and
     * repeat cycles through its three modes, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;    
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The row played is the one last set with setCurrentIndex, for example by
                // playTrack or by previous and next while the service plays another list.
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass()); 
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) { 
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycle order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
  /**
   * Saves the dialog and refresh state that onCreate restores. The track-info item is stored only
   * while a fetch is pending. The dialog's scroll position is read from its view and saved only
   * while the dialog shows; otherwise no scroll value is saved and onCreate restores 0.
   */
  @Override 
  public void  onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      
      if (trackInfoItem != null) {
          savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
              trackInfoScrollY = scrollView.getScrollY();
              savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override 
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }
    
    /**
     * Formats an item for sharing: the title, then artist, album and year in that order inside
     * parentheses, joined by commas and skipping empty ones, then the URL when it may be shared.
     * Example: title Song, artist A, no album and year 1999 give Song (A, 1999). An item without a
     * title uses only its URL, and the result is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (item.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                title = item.url;
                if (title != null && title.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    

    /**
     * Only the object returned by ShoutcastMetadata.empty() counts as unknown, because the comparison
     * is by reference. Artist, album and year are cleared, so their dialog rows are hidden.
     */
    private static void applyTrackInfo(Audio459785 activity, AudioItem audioItem, ShoutcastMetadata streamInfo){
        if (streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: an item titled Radio One with a current song Track gives Radio One, a blank
            // line, then Track.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                activity.trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline and any other value as online; the listener counts
            // and the bitrate fill one line each below it.
            int statusId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            activity.trackInfoShoutcast =
                    activity.getString(statusId) + lineSeparator +
                    activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                    activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                    activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                    activity.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }
    
    /**
     * True for a non-null URL other than lastBadHtml; a null URL is never new. It only compares
     * and stores nothing.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * Builds the managed dialogs: id 2 shows the details and id 3 waits for a fetch. Closing id 2
     * by OK or cancel marks it as no longer showing. Cancelling id 3 while a task runs cancels the
     * task, forgets the item and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: // show the track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and its scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3: // show the progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

    
    /**
     * Runs before each display of a managed dialog. For id 2 it fills the details view. For id 3
     * it starts the fetch for trackInfoItem, so showing the progress dialog is what starts the
     * fetch, and it closes the dialog again when there is no item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2: // track info
            // Each section below (artist, album, year, stream and description) is shown with its
            // heading and divider only when its text is non-empty, and hidden entirely otherwise.
            // The title always shows, falling back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;
                
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        String defaultTitle = getString(R.string.track_has_no_title);
                        textView.setText(defaultTitle);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasText = false;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    hasText = true;
                }
                if (hasText) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                hasText = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    hasText = true;
                }
                if (hasText) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                hasText = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    hasText = true;
                }
                if (hasText) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                hasText = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    hasText = true;
                }
                if (hasText) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                hasText = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    hasText = true; 
                }
                if (hasText) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // force scroll after text is applied
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is 0 after a fresh fetch and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: // waiting dialog
            // Copied to a final local because the callbacks run later, when the field may already
            // be null.
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                // Live items fetch stream details unless their URL equals lastBadHtml, in which
                // case the dialog opens at once without them.
                if (infoItem.streamType.isLive()) {
                    if (isNewHtml(infoItem.url)) {
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                onTrackInfoLoaded(infoItem, info);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{infoItem.url});
                    }
                    else { 
                        onTrackInfoLoaded(infoItem, ShoutcastMetadata.empty());
                    }
                }
                else { // if not live stream
                    // For non-live items the listener ignores what it receives and passes
                    // ShoutcastMetadata.empty(), so their dialog shows the title and description
                    // only, with no stream section.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata m) {
                            onTrackInfoLoaded(infoItem, ShoutcastMetadata.empty());
                        }
                    };
                    // Assets are opened from the app's assets, under the playlist's folder when it
                    // is non-empty: folder audio and file a.mp3 open audio/a.mp3.
                    if (infoItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = infoItem.url;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                fileName = folderPath + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            
                            // A file that cannot be opened clears the pending fetch and removes
                            // the progress dialog, and no details dialog follows.
                            pendingTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{infoItem.url});
                    }
                }
            }
            else {
                // With no item, the removal is posted to the main handler so it runs after this
                // prepare call has returned.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Finishes a fetch. It clears the pending task and item at once, then on the main thread
     * removes the progress dialog, fills the detail fields, resets the scroll to the top and shows
     * the details dialog.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata info) {
        pendingTask = null;
        trackInfoItem = null;
           
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(Audio459785.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }
}
