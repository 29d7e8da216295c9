/*
 * Shows a list of audio tracks and drives playback, caching and sound-setting through two bound
 * services. The playlist is built at once from resource arrays or comes from a playlist manager
 * service, whose LOADED or EXPANDED broadcast replaces the playlist field and passes it to the
 * player service through syncServicePlaylist. onCreate builds or requests the list, onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters.
 * Player state reaches the seek bar, title and buttons through the receivers and
 * refreshPlayerState. Context menu actions start downloads, the ringtone permission steps and a
 * track-info dialog filled by background metadata tasks.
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list, so refreshPlaylistView builds the adapter with this in all
 * three listener slots.
 */
public class Audio461340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate, before onStart registers the four receivers through it; onStop
     * unregisters the same receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils once, and the share actions pass
     * it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;

    private boolean playlistExpandable;    // the content of the playlist will be downloaded
    private boolean restorePending;        // If true, the first track is played once the playlist is shown
    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission step, so the answer, which comes back in a later callback, can finish it. -1
     * means nothing is pending; each result or refusal path sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Row of the track waiting on the same permission step as pendingRequestCode; set and cleared
     * together with it.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so
     * onCreateOptionsMenu starts the animation once the item is built. Saved in the instance state
     * so a rotation during an expansion keeps showing progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it follows
     * playlistExpandable wherever onCreate sets it and is restored from the bundle otherwise.
     */
    private boolean needRefreshAction;
    private static boolean enabledByDefault = true;

    private Playlist playlist;
    /**
     * Re-read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the visible text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;  // Text, buttons, play icon, and other foreground elements
    private int toolbarAccentColor = -536870913; // Anything that needs to stand out against the color in toolbarColor
    /**
     * True once a bind to the player service has been requested. Together with serviceBound it
     * keeps onStart from binding a second time; onServiceConnected leaves it set, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate the matching context menu entries and the matching branches of
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an action with an icon and
     * removing it from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * A pToolbarColor of -1 means take the control color from the theme named by the toolbar_theme
     * attribute; if that attribute resolves to no resource, toolbarColor keeps its previous value.
     * The transport icons and time and title texts get toolbarColor, while the shuffle and repeat
     * indicators get toolbarAccentColor. Each view is looked up by id and skipped when absent, so
     * the method can run before or after the controls stub is inflated.
     */
    private void applyToolbarColor(int pToolbarColor) {
        if (pToolbarColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            toolbarColor = pToolbarColor;
        }
        toolbarAccentColor = toolbarColor; // use a pleasing estimate, updated later if possible

        // The muted accent is derived from the theme context and the chosen toolbarColor even when
        // an explicit color was passed in; without a toolbar theme the accent stays equal to
        // toolbarColor.
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, resId), toolbarColor);
        }

        // Apply the colors
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            // SRC_IN keeps the icon's shape and replaces its visible pixels with the given color.
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the accent color here whatever the current mode; updateShuffleIcon
        // and updateRepeatIcon later retint the active one with toolbarColor.
        ImageView indicatorView = findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * Base-class hook with the two colors chosen for the toolbar. A pAccentColor other than -1 is
     * stored in toolbarAccentColor2 and painted on the music controls bar; the toolbar color then
     * goes through applyToolbarColor, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int pAccentColor, int pToolbarColor) {
        // Accent color is used as background for the music_controls view
        if (pAccentColor != -1) {
            toolbarAccentColor2 = pAccentColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarAccentColor2);
            }
        }

        // Apply the toolbar color
        applyToolbarColor(pToolbarColor);
    }

    // Track info dialog
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * isNewErrorPage compares a track url with this value; a live stream whose url equals it gets
     * no network metadata fetch and shows the empty metadata instead. Saved and restored with the
     * instance state under "LastBad7Html".
     */
    volatile String lastErrorPage;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it. When restored as true, onCreate asks the manager for a playlist with a maximum age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched for the progress dialog. It is parcelled into the
     * instance state so a recreated activity restarts the fetch, and it is cleared when the fetch
     * reports, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Texts for the five sections of the info dialog; onPrepareDialog hides the section of any
     * that is null or empty, and the title alone falls back to a fixed string.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

    private AudioService audioService;
    /**
     * File name sent to the playlist manager for every load, save and expand request, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_SPEC_FILE = "Audio461340_playlist.json";
    /**
     * Merged into the selected cache and removed by the cache service as soon as it connects.
     */
    private static final String CURRENT_TRACK_FILE = "Audio461340_cache.dat";
    /**
     * Row to start playing on a fresh start, from the "AutoPlayTrack" intent extra; -1 means none.
     * refreshPlaylistView or onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;

    // Status display values. These are used for saving the current display so it can be restored
    // after the screen is rotated.
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by the setters below; onStop drops seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view was missing. It is
     * saved and restored across rotation and compared with the no_track string to tell a real
     * title from the placeholder.
     */
    private String statusText;

    /**
     * Set by cacheConnection on connect and cleared on disconnect or onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the activity hands over its non-configuration instance, and reset at the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Which visibility the next blink tick applies to the current time text; the tick flips it
     * after use.
     */
    private boolean blinkVisible = false;

    // Posts dialog updates to the main thread
    final private Handler handler = new Handler();

    // Refreshes the cache state of each playlist item in the background
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check;
         * AudioCacheServiceReceiver sets it to the activity right after construction.
         */
        Audio461340 cacheOwner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean somethingChanged = false;
            if (cacheOwner.playlist != null && cacheOwner.audioCacheService != null) {
                // With caching disabled cacheFileExists is false for every row, so a row marked
                // downloaded has its flag cleared and a row in DOWNLOADED state falls back to
                // NONE.
                boolean useCellular = CacheSettings.isCachingEnabled();
                boolean enableCache = CacheSettings.isAutoDownloadEnabled();
                if (cacheOwner.audioService != null) {
                    // When the service is playing another playlist, the empty item is used as the
                    // current track; isCurrent then never counts, because every use of it also
                    // requires playingCurrentPlaylist.
                    boolean playingCurrentPlaylist = cacheOwner.playlist.isSamePlaylist(cacheOwner.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? cacheOwner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = cacheOwner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each row so the cancel(true) issued by onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = cacheOwner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrent = item.isSameTrack(currentTrack);
                            if (cacheOwner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheOwner.audioCacheService.getItem(fromUri);

                                // A row marked downloaded whose file has gone from the cache
                                // directory has its flag cleared.
                                if (cacheItem.downloaded) {
                                    // Check for deleted item
                                    boolean cacheFileExists = useCellular && cacheOwner.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        cacheOwner.audioCacheService.setDownloadedFlag(fromUri, false);
                                        somethingChanged = true;
                                    }
                                } else {
                                    // State DOWNLOADED without the flag is settled by the disk:
                                    // the flag is set when the file exists, otherwise the state
                                    // returns to NONE. Either outcome counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check for deleted item
                                        boolean cacheFileExists = useCellular && cacheOwner.isCachedFileOnDisk(cacheItem.fileName);
                                        if (cacheFileExists) {
                                            cacheOwner.audioCacheService.setDownloadedFlag(fromUri, true);
                                        } else {
                                            cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        somethingChanged = true;
                                    }
                                }

                                // Queued rows start downloading here when auto-download is on,
                                // unless the item is not downloadable or is a live stream.
                                // Otherwise a PLAYING or STREAMING mark left on a row the service
                                // is not on becomes STOPPED.
                                CacheItem.CacheState ci = cacheItem.state;
                                if (enableCache && ci == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        cacheOwner.audioCacheService.download(item.url);
                                    }
                                } else {
                                    if (ci == CacheItem.CacheState.PLAYING || ci == CacheItem.CacheState.STREAMING) {
                                        if (!playingCurrentPlaylist || !isCurrent) {
                                            cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            somethingChanged = true;
                                        }
                                    }
                                }
                            }
                            // Runs whether or not the cache holds the row, so the playing row is
                            // marked STREAMING, PLAYING or PAUSED from the service even when it
                            // was never cached. A stopped service leaves the mark unchanged.
                            if (playingCurrentPlaylist && isCurrent) {
                                if (cacheOwner.audioService.isPlaying()) {
                                    if (cacheOwner.audioService.isStreaming()) {
                                        cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (cacheOwner.audioService.isPaused()) {
                                    cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the disk checks run; no play-state marks
                    // are changed.
                    int count = cacheOwner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = cacheOwner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (cacheOwner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheOwner.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = useCellular && cacheOwner.isCachedFileOnDisk(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        // Cool, do nothing
                                    } else { // Cache item deleted
                                        cacheOwner.audioCacheService.setDownloadedFlag(fromUri, false);
                                        somethingChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check for deleted item
                                        boolean cacheFileExists = useCellular && cacheOwner.isCachedFileOnDisk(cacheItem.fileName);
                                        if (cacheFileExists) {
                                            cacheOwner.audioCacheService.setDownloadedFlag(fromUri, true);
                                        } else {
                                            cacheOwner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (cacheOwner.playlist != null) {
                AudioCacheService acs = cacheOwner.audioCacheService;
            }
            return Boolean.valueOf(somethingChanged);
        }

        @Override
        protected void onPostExecute(Boolean somethingChanged) {
            if (isCancelled() || ! somethingChanged.booleanValue()) {
                return;
            }
            if (cacheOwner.recyclerView != null) {
                RecyclerView.Adapter adapter = cacheOwner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * At most one reconciliation runs at a time: the cache receiver starts a new task only when
     * this is null or finished, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    // True if the cached copy of a file still exists
    private boolean isCachedFileOnDisk(String cacheFileName) {
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), cacheFileName).exists();
    }

    // Handler used to update the progress display
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        // A position of -1 means none is known; ProgressBar clamps the -1 to its
                        // minimum, and the text shows 0:00.
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Recursive call every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Handler used to animate the playback position when paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handles connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder sb = ((ServiceBinder) service);
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(CURRENT_TRACK_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheHelper are reset; audioCacheService keeps its last reference,
            // so the null checks on it elsewhere do not catch a disconnected service.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override: the base class's leave-hint handling does not run, because super is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461340_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461340_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls are only wired up. All six send their clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain this list; later methods dereference recyclerView without a
        // check. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size, so content updates skip a relayout of the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent is resolved only if it is still -1, the unset value.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // A restored bundle supplies the dialog texts, scroll offset, flags and status text,
        // mirroring the keys written in onSaveInstanceState. The restored status text is pushed to
        // the title view at once, so the title survives rotation before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461340_PlaylistManager.getCurrentPlaylist();
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start, so a rotation does not trigger the
        // auto-play a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only the refreshPlaylistView and onServiceConnected checks
        // read it.
        restorePending = false;

        // While the manager is still busy no new load is started, and playlist stays null (or, for
        // a restored track info fetch, the manager's list) until
        // its LOADED or EXPANDED broadcast arrives. The flags are recomputed only on a fresh
        // start, because the bundle already holds them.
        if (Audio461340_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is still busy
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out from the resource arrays; when
                // restored they come from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461340_track_types, R.array.Audio461340_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During onCreate the menu does not exist yet, so this only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the animation.
            if (Audio461340_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // This is the usual path

            // Check configuration for requested playlist expander
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461340_track_types, R.array.Audio461340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to 24 hours old, unless track info is being shown
                long expiredMillis = showingTrackInfo || pendingItem != null ? 0 : 86400000L;   // 24 hours
                // Asks the manager to load the stored playlist, and the reply arrives as a
                // broadcast. For example, a restored open info dialog gives a maximum age of 0,
                // while a plain start gives 86,400,000 ms; a PLAYLIST_NOT_LOADED reply makes the
                // receiver request an expansion.
                loadPlaylist(expiredMillis);
            } else {
                // Without an expander the playlist is built synchronously from the four resource
                // arrays, with the same file name and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio461340/playlist_36";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio461340_track_files, R.array.Audio461340_track_titles,
                        R.array.Audio461340_track_descriptions, R.array.Audio461340_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                // The player service is not bound yet during onCreate, so this only attaches the
                // adapter; any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation current at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the toolbar colors come from the theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    // The toolbar accent color is used as the background color for the music_controls view
    private int toolbarAccentColor2;

    private MetadataLoader cacheHelper;

    /**
     * Gives "audio_event": the literal "Audio" lower-cased, plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, since the preference can change while the activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Set up the service
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The player type extra is sent as the fixed value 0.
            svcIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop and onCreate, so every start registers each
        // receiver exactly once and every stop unregisters it.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            // The filter lists the five player broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new ServiceReceiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register to receive audio service broadcasts
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register to receive ringtone service broadcasts
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Monitor the playlist service
        if (playlistReceiver == null) {
            // The filter lists the five manager broadcasts that PlaylistManagerReceiver handles.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver
            playlistReceiver = new PlaylistManagerReceiver();
            // Register to receive playlist manager broadcasts
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the buttons
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus plStatus = Audio461340_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before it is widened to
                // the long parameter.
                long expiredMillis = 24 * 60 * 60 * 1000;   // 24 hours
                loadPlaylist(expiredMillis);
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
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist when leaving the screen
        if (playlistExpandable && ! Audio461340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or a requested binding is undone. serviceBinding is reset with it so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            // A bind that was requested but never connected is still undone, since bindService
            // registered playerConnection either way.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service was also started with startService, so unbinding here does not stop
        // its downloads.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the title view makes the next setTrackTitle find it again, and playTrack does
        // the same to wait for the service's update.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Need to restore getting metadata on re-create
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A new playlist with the shared file name, modes and id is given to the manager as its
     * current list, then an EXPAND request sends the four resource array ids and the spec file
     * name. SAVE_AFTER_EXPANDING asks for the result to be stored. The refresh animation runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461340_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio461340/playlist_36";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio461340_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461340_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461340_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461340_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461340_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_SPEC_FILE);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call builds the adapter, and later calls swap in the current playlist and keep the
     * adapter. With both the playlist and the service present, a pending auto-play row or restore
     * starts only if the service is stopped, or paused on another list. For example, with the
     * service paused on this same list, nothing restarts, but autoPlayTrack is still used up and
     * reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461340);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied each time the list content is set.
        restoreListPosition();

        // These are used when restoring activity state
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (restorePending) {
                boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(0);
                }
            }
            restorePending = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index moves even if nothing can play. Playback starts only when the
     * adapter returns an item at pos and the service is bound; the service then gets this playlist
     * and a play request carrying TRACK_INDEX pos. Requires onCreate to have set recyclerView.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // Retrieve the current selected item
        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // Wait for AudioService to send the update broadcast
            trackTitleView = null;

            // Force binding to AudioService
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the buttons
                refreshPlayerState();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while the list position uses
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode in this order: the service, the in-memory playlist, the indicator,
     * then the preference that getRepeatMode reads first. commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Apply the new setting
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Changing the track list will insure the new setting is restored at next startup
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Apply the indicator
        updateRepeatIcon(mode);

        // Save the new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reorders the in-memory list. The service's list is reordered too, unless
     * isIdenticalTo reports it matches the list just shuffled; shuffling the same list twice would
     * move the order on again. SEQUENTIAL only changes the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The playlist is maintained in memory, so this value needs to be set there
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The audio service keeps its own copy of the playlist,
        // so it must be updated there as well.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Do we need to shuffle the audio service's copy?
                    if (!audioPlaylist.isIdenticalTo(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
            // Do not change the repeat mode here!
        }
        // Apply the indicator
        updateShuffleIcon(mode);

        // Save the new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. loadRepeatModePref returns a value whenever preferences are
     * available, falling back to OFF, so the playlist and service are consulted only if getPrefs
     * returns null. For example, with nothing saved the result is OFF even if the playlist says
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: with nothing saved the preference falls back to SEQUENTIAL, so
     * the playlist and service values are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a string that names no constant;
     * setRepeatMode stores only mode.name() values.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Reads what setShuffleMode stored with mode.name(); valueOf rejects any other string.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePos);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, and, when a playlist
     * exists, its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view; null means there is no refresh item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle mode needs to be set
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // The repeat mode needs to be set
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so the refreshed list returns to the same
                // row.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.share: {
                // The share text comes from the service's now-playing text when a track is loaded,
                // followed by the item's url if shareable. Without a loaded track it comes from
                // describeTrack on the playlist's current item. For example, now-playing "Song"
                // with a shareable url gives the listening_to text for "Song", a space, then the
                // url.
                String trackInfo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                // An empty text, such as when a loaded track has no title and no shareable url,
                // becomes the listening_to text with the app name.
                if (trackInfo.length() == 0) {
                    String appName = AppUtils.getAppName(this, accentColor);
                    trackInfo = getString(R.string.listening_to, appName);
                }

                Intent activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(activityIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * False when either the service or the playlist is missing. The receiver, seek, prev and next
     * paths depend on this before acting on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title); // set the title here
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title); // this is a general title, since we don't know which entry to set
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                // Without a cache service the state counts as NONE, so the download entries are
                // offered and handled through startService intents instead.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // The info fetch itself starts in onPrepareDialog once the progress dialog is shown.
            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        pendingItem = ai;
                        showDialog(3); // ProgressDialog
                    }
                }
                break;
            }

            // The track is queued for download together with a PendingIntent that asks the player
            // service to play row index afterwards. That intent carries the playlist id, the
            // manager prefix, the title and a second PendingIntent that reloads the stored
            // playlist.
            case 11: {
                // Play using file caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams should not go through the cache system
                        if (audioItem.streamType.isLive()) {
                            // This break leaves the switch, so a live stream is ignored and the
                            // method still returns true.
                            break;
                        }

                        // Build an intent that plays the track once it is downloaded
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent launchIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                        launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", list.id);
                        }
                        launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461340_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        // Build an intent for the playlist manager
                        Intent loadIntent = Audio461340_PlaylistManager.createLoadIntent(this, PLAYLIST_SPEC_FILE);
                        launchIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                        if (pendingIntent != null) {
                            // Start AudioCacheService, but store the pending intent for playing later
                            if (audioCacheService != null) {
                                // A bound cache service receives the intent directly; otherwise a
                                // DOWNLOAD request carrying the same intent goes through
                                // startService.
                                audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download the file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams should not go through the cache system
                        if (audioItem.streamType.isLive()) {
                            break;
                        }
                        // Plain download without auto-play, sent directly or through a DOWNLOAD
                        // request with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the row through playTrack.
            case 14: {
                // Play the selected track
                playTrack(index);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                // Play the selected track
                playTrack(index);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // Pause is sent only when the row is the current one of the playlist the service is
            // playing.
            case 16: {
                // Pause the audio service if it is playing this track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }

            // Same condition as pause: only the current row of the playing list stops the service.
            case 17: {
                // Stop the audio service if it is playing this track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // Stop the AudioService
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // On the playing row the service seeks to 0 and the saved cache progress is reset. Any
            // other row only has its saved progress reset, and only with a cache service. The list
            // is redrawn only when one of these ran.
            case 18: {
                // Rewind the track to its start
                boolean playlistMatch = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        playlistMatch = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            playlistMatch = true;
                        }
                    }
                }

                if (playlistMatch) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Removes the cached copy directly or through a DELETE request.
            case 19: {
                // Delete an item in the download queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Setting a sound takes up to two permissions in turn: WRITE_SETTINGS first, through
            // the system settings screen, then storage. requestWriteSettingsPermission stores the
            // action and row so onActivityResult can continue into handleStoragePermission.
            case 1: {
                // SET AS RINGTONE
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                // SET AS NOTIFICATION SOUND
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                // SET AS ALARM SOUND
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                // SHARE
                if (shareMenuEnabled) {
                    Intent activityIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String trackInfo = describeTrack(item1);
                            if (trackInfo.length() == 0) {
                                String appName = AppUtils.getAppName(this, accentColor);
                                trackInfo = getString(R.string.listening_to, appName);
                            }
                            activityIntent = new Intent(Intent.ACTION_SEND);
                            activityIntent.setType("text/plain");
                            activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the action code and row before asking, because the answer comes back in
     * onRequestPermissionsResult. The request code is the action code itself (1, 2 or 3), so that
     * callback can tell which sound to set. When permission is already held, the sound is set at
     * once and the pending values are cleared; a code outside 1 to 3 only clears them.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes button
                                // The field is read when the button is pressed, so the request
                                // carries the action stored above.
                                ActivityCompat.requestPermissions(Audio461340.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // No button
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission is already granted
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system screen that grants WRITE_SETTINGS to this package, with request code 50.
     * The pending values stay set so onActivityResult can continue; Cancel, other buttons and
     * dismissal clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: // Yes button
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // No button
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The task listener calls this, so the pending fields are cleared first and a later save does
     * not restart the fetch. The dialog work is posted to the main-thread handler. For example,
     * item title "Song" with stream title "Live" gives "Song", a blank line, then "Live", using
     * the platform line separator.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastMetadata stream) {
        pendingTask = null;
        pendingItem = null;
        // Update the dialogs on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // ProgressDialog from fetching titles online

                    String NL = System.getProperty("line.separator");

                    // != compares references, so only the very object returned by
                    // ShoutcastMetadata.empty() counts as no stream data.
                    if (stream != null && stream != ShoutcastMetadata.empty()) {
                        // Check first for a title
                        String title = stream.getSongTitle();
                        if (title.length() > 0) {
                            trackTitle = item.title + NL + NL + title;
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline from a nonzero status, then current and
                        // unique listeners, peak, maximum and bitrate.
                        trackShoutcast = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, stream.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, stream.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, stream.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections stay hidden in the
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorPage(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null url different from lastErrorPage; while lastErrorPage is null, any
     * non-null url counts as new.
     */
    private boolean isNewErrorPage(String error) {
        return error != null && ! error.equals(lastErrorPage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3:
                ProgressDialog progremDialog = new ProgressDialog(this);
                dialog = progremDialog;
                progremDialog.setMessage(getString(R.string.getting_track_info));
                progremDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, but
                // only when a task is running.
                progremDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (content != null) content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (content != null) content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (content != null) content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (content != null) content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // content height is known; it is applied only when a description
                            // section is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view is laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (content != null) content.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams whose url is new get a Shoutcast fetch, and other live streams go
            // straight to fetchTrackInfo with empty metadata. Bundled assets are opened from the
            // app's assets, and everything else uses a remote task. Every path ends with
            // fetchTrackInfo or with the progress dialog removed.
            case 3:
                // Start reading the track info in the background
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        if (isNewErrorPage(item.url)) {
                            // Retrieve more info about a live stream
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    fetchTrackInfo(item, info);
                                }
                            };
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.url);
                        } else {
                            fetchTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        final MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                fetchTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String trackFile = item.url;
                                // Prepend the folder name for assets, if it has been set
                                String folderName = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder uses the uri as is.
                                if (folderName != null && ! "".equals(folderName)) {
                                    trackFile = folderName + "/" + item.url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the fetch without an info
                                // dialog; the progress dialog is removed through the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3); // ProgressDialog from fetching titles online
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3); // ProgressDialog from fetching titles online
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (! canWriteSettings()) {
                // Reset this value so the dialog won't show up repeatedly
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                // Permission granted, so set the ringtone
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Set the new ringtone/notification/alarm sound
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as capable; only PHONE_TYPE_NONE rules telephony out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and so
     * is a ringtone on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and its results arrive at SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of these three RingtoneManager types; any other value
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media make setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // SERVICE CONNECTION
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist result = audioService.getPlaylist();
                if (result == null || result.size() == 0) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    boolean playlistsMatch = playlist.isSamePlaylist(result);
                    if (playlistsMatch) {
                        // Replace the current playlist with the service's playlist
                        playlist = result;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // Update the view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(result);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // use once only
                    restorePending = false; // Auto play will overrule this
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false; // only do this once.
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so playTrack binds again
            // while the null checks on audioService still pass.
            serviceBound = false;
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hand the playlist to the service and start playback
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, let it handle the command;
            // otherwise just move the selection in the list.
            if (isPlayingCurrentPlaylist()) {
                // isPlayingCurrentPlaylist returned true, so audioService is known to be non-null
                // here.
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Locals shadow the dialog fields of the same names, so those fields are untouched, and
     * trackShoutcast here holds the item's year. For example, title "Song", album "A", artist "B"
     * and an empty year give "Song (A, B)", then a space and the url if shareable. Without a title
     * only the url, or "", is used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackShoutcast = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasArtist) {
                            trackDescription += ", " + trackArtist;
                        }
                        if (hasShoutcast) {
                            trackDescription += ", " + trackShoutcast;
                        }
                    } else if (hasArtist) {
                        trackDescription += trackArtist;
                        if (hasShoutcast) {
                            trackDescription += ", " + trackShoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackDescription += trackShoutcast;
                    }
                    trackDescription += ")";
                }
                if (item.isUrlShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.url;
                }
            } else {
                trackDescription = "";
                if (item.url != null && item.url.length() > 0) {
                    trackDescription = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    // --------------------------------------------------------------------------------------------
    // Audio Service Receiver
    // --------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws for a missing or unknown state name; the service is expected to
                // send a PlaybackState name.
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00 while the
                    // service loads the track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time until a
                    // later state calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // Stopped resets position and buttons; a real title is blanked, while the
                    // no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so row overlays follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. After a stop, new text blanks
                // the title instead, unless the placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Keep the title cleared once playback has stopped
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * With the menu item available the animation starts now; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag too keeps a later menu rebuild from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // --------------------------------------------------------------------------------------------
    // Cache Service Receiver
    // --------------------------------------------------------------------------------------------
    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a PlaylistCacheTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast that arrives while a reconciliation task is still running starts
            // no second one. Every broadcast redraws the rows straight away, before any task
            // finishes.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new PlaylistCacheTask();
                cacheTask.cacheOwner = Audio461340.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and set back to null in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // --------------------------------------------------------------------------------------------
    // Ringtone Service Receiver
    // --------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for ringtone results
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a newly loaded playlist to the player service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist before calling, so isIdenticalTo
        // compares the service's list with the new one. An identical list only copies the playback
        // state. A different list on another playlist makes the method return without handing
        // anything over. A service without a list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist origPlaylist = audioService.getPlaylist();
            if (origPlaylist != null) {
                Playlist.verify();
                if (! origPlaylist.isIdenticalTo(playlist)) {
                    if (! origPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the new list's item there is the
                    // item the service reports as current. Otherwise the playing item is looked up
                    // in the new list, first by item and then by file uri. -1 means no match.
                    int trackNumber = origPlaylist.getCurrentIndex();
                    // The service's index is kept when the new list has the playing track there.
                    // For example, index 3 holding the same track keeps 3; otherwise indexOf and
                    // then indexOfUrl search, and an index that is still invalid leaves the new
                    // list's current index as it was.
                    if (trackNumber == -1 || ! AudioItem.areSameTrack(newPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
                        // Find the playing track in the new list
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackNumber = newPlaylist.indexOf(curItem);
                            if (trackNumber == -1) {
                                // No item match found, so try file match
                                trackNumber = newPlaylist.indexOfUrl(curItem.url);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Playlist Manager Receiver
    // --------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the playlist with the manager's current list and
         * reapply the repeat and shuffle modes captured before the swap. NOT_LOADED falls back to
         * an expansion. Of the error statuses only ERROR_EXPANDING acts, by stopping the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A new playlist has been loaded
            if ("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the player service is using the current playlist before the new one arrives
                boolean playing = audioService != null;
                if (playing) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playing = audioPlaylist.isSamePlaylist(playlist);
                    }
                }

                // Capture the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the new playlist
                Playlist newPlaylist = Audio461340_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Re-apply the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the freshly loaded list; the manager's SAVED broadcast that follows is
                    // ignored below.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    // A list reloaded while our track is paused starts the blinker again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, an expansion from the
                // resource arrays is requested instead.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the player service is using the current playlist before the new one arrives
                boolean playing = audioService != null;
                if (playing) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playing = audioPlaylist.isSamePlaylist(playlist);
                    }
                }

                // Capture the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the new playlist
                Playlist newPlaylist = Audio461340_PlaylistManager.getCurrentPlaylist();
                // Unlike LOADED, no save is requested here, since the EXPAND request already asked
                // for a save afterwards, and the player controls are not refreshed.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Re-apply the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no list, so the animation never outlives the
                // expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the shown title is not changed.
                // valueOf throws for a name that is not a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops it. It is enabled only
     * while the service plays our playlist; any other case resets the whole display to the
     * no-track state and redraws the list. The change listener is replaced on each call.
     */
    private void refreshPlayerState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // nothing is shown or the placeholder is shown, so an error message set by the
                    // receiver stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, the progress updater takes over the one-second refresh
                        // from here.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the service's own playlist; the time
                        // text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            // Apply seek only if we are using the player service
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                });
                // Update the button states
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Redraw the list in case we're changing the overlay display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * delay is sent as the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is involved
     * and 86,400,000 otherwise, and onRestart passes 86,400,000. The result comes back as a
     * manager broadcast.
     */
    private void loadPlaylist(long delay) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.action.LOAD", null, this, Audio461340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_SPEC_FILE);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461340.PlaylistManager.action.SAVE", null, this, Audio461340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_SPEC_FILE);
        // Hand the playlist to the manager for saving
        Audio461340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is both playing
     * and on our list; for example, playing another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean audioPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with toolbarColor to mark it active;
     * SEQUENTIAL and any other value reset the shuffle icon with the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
     * toolbarColor, and OFF and any other value use the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The single Toast is created on first use and afterwards only gets new text and is shown
     * again; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio461340.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; without the view the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves what
     * should be shown.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once setCurrentTime has found the time view; until then the blinker is not
     * stopped. Leaves the text visible whatever state the last tick left it in.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
