/*
 * Drives an Android screen that lists audio tracks, plays them through a bound AudioService and
 * manages their downloads through a bound AudioCacheService. The playlist is either built in place
 * from resource arrays or loaded and expanded by Audio459791_PlaylistManager, which answers
 * through local broadcasts handled by the inner receiver classes. onStart binds both services and
 * registers the receivers, and onStop unregisters and unbinds them. The service fields can
 * therefore be null, and audioService keeps its last value until onDestroy, so most methods check
 * them before use. Player controls, row context menus, permission prompts and the track info
 * dialogs all act on the shared playlist field, while shuffle and repeat modes are kept in shared
 * preferences so they outlast the screen.
 */
package com.mivorio.dev704580.app868486;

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
 * The activity is its own listener for the control buttons (onClick), for row taps (onItemClick)
 * and for row context menus (onCreateItemContextMenu). The adapter created in
 * refreshPlaylistAdapter therefore receives this instance in all three roles.
 */
public class Audio459791 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * A single checker is shared by every instance through this static field, and
     * isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop. Null doubles as the "not registered" mark, so onStart never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate and used for every local broadcast registration, so onStart relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the CacheSyncTask started by the cache LOADED broadcast. A new task is started only
     * when this is null or finished, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is set before
     * showDialog(2), cleared by that dialog's OK button or by cancelling it, and carried across
     * recreation in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The content view inflated for dialog 2. onPrepareDialog fills its children, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved with the instance state,
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever freshly fetched info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below are written by fillTrackInfo and the metadata listeners, read
     * by onPrepareDialog, and saved and restored with the instance state. A null or empty value
     * hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * for id 3 starts the fetch for it. When it survives in the saved state, onCreate treats the
     * info dialog as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     * The completion paths set it back to null.
     */
    MetadataTask infoTask;
    /**
     * The url of the last live stream whose metadata came back empty. isNewHtml compares against
     * it so that stream is not queried again, and the value is carried across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable. When true, the playlist comes from the manager service,
     * onStop saves it and onRestart reloads or re-expands it; when false, it is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit index is waiting, track 0 is played as soon as both the playlist
     * and the service are present. Each successful start clears it so playback is triggered once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu is created or when the menu drops
     * the refresh action; in that case animation requests are only remembered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for while refreshItem was null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It may be replaced by the manager's loaded playlist, or by
     * the service's own instance when the service already holds the same list.
     */
    private Playlist playlist;
    private MetadataLoader metadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate fills it from AppUtils only while it still holds -1, and it
     * is passed on when the app name is looked up for share text.
     */
    int appAccentColor;
    /**
     * Group (1, 2 or 3) and track index of a ringtone, notification or alarm action waiting on a
     * permission answer or on the write-settings screen. -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    /**
     * accentColor tints the active controls and texts, and inactiveColor tints the shuffle and
     * repeat indicators when their mode is off. Both are set in updateColors.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * The last text passed to setStatusText. It is kept so it can be saved with the instance state
     * and compared against the "no track" string.
     */
    private String statusText;
    /**
     * audioBound is set when the audio service connects and audioBinding when bindService is
     * called. Either one makes onStart skip binding and makes onStop unbind, and onStop clears
     * both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Taken from the binder in onServiceConnected. It stays set after unbinding and after a
     * disconnect, and is cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioConnection;
    /**
     * Set on cache service connection and cleared on disconnection or in onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * These flags decide which row context menu entries appear and whether their actions run. As
     * set in the constructor, only shareAllowed starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true, the share action is pinned to the toolbar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareMenu;
    /**
     * Toggles the current-time text on each tick to mark a paused track. It is started when the
     * service reports Paused and stopped on play, stop, the idle state and onStop.
     */
    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;
    /**
     * The visibility the blinker applies on its next tick: false hides the time, true shows it.
     */
    private boolean blinkState;
    /**
     * Bound to the thread that constructs the activity, which for an Activity is the main thread,
     * so dialog work posted from the metadata callbacks runs there.
     */
    private final Handler handler;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. -1
     * means none, and it is reset to -1 once consumed by onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private int autoPlayIndex;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459791_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills every field default here and builds the service connections and runnables, which are
     * inner instances that capture this activity and so need it to exist.
     */
    public Audio459791() {
        this.appAccentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same fixed value and keep it until updateColors replaces them
        // from the toolbar theme or the toolbar swatch.
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareMenu = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        // On connection the activity reconciles its playlist with the service's and then plays any
        // pending auto-play track. That second part runs only when both the service and the
        // playlist are present.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // AudioService. get() may return null, which is why the checks below test
                // audioService again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                audioBound = true;
                // The UI is refreshed first, so the seek bar and buttons reflect whatever the
                // service is already doing before the playlist is touched.
                updatePlayerUi();
                if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                // If the service holds a non-empty playlist that is the same as ours, the activity
                // adopts the service's instance so both share one object and its current index. If
                // the service holds nothing or an empty list, it gets ours. A different non-empty
                // list is left alone on both sides.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex is reset to 0 and the start-pending flag cleared whenever
                            // the service keeps or receives this playlist here.
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                    }
                    // An explicit index from the launch intent takes priority over
                    // autoPlayPending, and both are cleared so the track is started only once.
                    // Example: AutoPlayTrack 2 plays row 2 even if autoPlayPending is also true.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are redrawn last, so a fallback to the service's shuffle or repeat
                // mode sees the connected service.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference, so code that
                // checks only audioService for null still sees the old reference after a
                // disconnect.
                audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder pattern as the audio connection: the cache service is reached
                // through serviceReference.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The two calls run in this order: first "audio_cache.dat" is selected, then the
                // activity-named cache file is passed to mergeAndDeleteCache.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio459791_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // Clears the metadata loader reference along with the bound flag.
                metadataTask = null;
            }
        };
        // Each tick applies blinkState and then flips it. Starting from false, the first tick
        // hides the time and the second shows it, and so on until stopTimeBlink forces it visible.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        // Refreshes the seek bar once a second while the service is playing
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Does nothing once audioService or seekBar is null. onStop nulls seekBar, which
                // ends the cycle even while the service keeps playing.
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();
                        // -1 means the service has no position. The bar still gets -1, which
                        // ProgressBar clamps to its minimum, and the time text shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The runnable reposts itself one second later only while playing, so a
                        // pause or stop ends the cycle; updatePlayerUi starts it again when a
                        // Playing state arrives.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459791_activity_title);
        // The music controls are inflated from a stub. NO_ID lets the inflated layout keep its own
        // root id, and the stub is hidden if inflation gives nothing back.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached, and each listener is attached only when the view
        // exists in this layout.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used without a null check here and in several later methods, so the
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read only while still -1, so a value already set is kept.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }
        // True when the saved state shows the info dialog was up or a fetch was underway. It later
        // makes loadPlaylist use a max age of 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459791_PlaylistManager.getLoadedPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Status text is pushed to the title view only when some text was saved.
            if (statusText != null) {
                setStatusText(this.statusText);
            }
            // The menu-related flags are restored so onCreateOptionsMenu can rebuild the refresh
            // action and resume its animation after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launch extras are read only on a fresh start, so recreation after a rotation does
        // not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle the playlist is requested or built now; when it is busy, the
        // activity waits for its broadcast instead of starting a second request.
        if (!Audio459791_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459791_track_types, R.array.Audio459791_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While the info dialog was showing
                // or pending, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the saved shuffle and repeat modes and shown at once, with no manager round
                // trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio459791/playlist_16";
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio459791_track_files, R.array.Audio459791_track_titles, R.array.Audio459791_track_descriptions, R.array.Audio459791_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist uses.
                withTracks.playlistId = this.getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // result.
                playlistExpandable = (needRefreshAction = Playlist.isExpandable(this, R.array.Audio459791_track_types, R.array.Audio459791_track_files));
            }
            // If the manager is expanding, the refresh animation is shown, or remembered until the
            // menu exists, until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
            if (Audio459791_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name, and a missing default display leaves lastRotation
        // at -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks updateColors for the toolbar theme's control colour.
        updateColors(-1);
    }

    /**
     * color == -1 takes the control color from the toolbar theme. Any other value is used as the
     * accent. If the theme lookup yields 0, the previous accent is kept. Inactive controls
     * (shuffle, repeat) fall back to the accent when there is no theme.
     */
    private void updateColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        // The inactive colour starts equal to the accent and is muted through the toolbar theme
        // only when that theme attribute resolves; with no theme both colours stay identical.
        this.inactiveColor = accentColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        // Each control is tinted only if present in the layout; missing views are skipped.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        // -1 means no toolbar colour, so the controls' background is left unchanged. The control
        // colour goes to updateColors, where -1 again means take it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        updateColors(controlColor);
    }

    /**
     * Overridden with an empty body and no super call, so the superclass's handling does not run
     * when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the string "audio_event".
     */
    private static String getAudioEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // audioBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            final Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the audio service if needed; the intent carries player type
            // 0.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver field is declared further down, next to its class. It is registered
        // for the LOADED, DOWNLOADED and DELETED actions.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the player.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Ringtone service results arrive as RINGTONE_SET or ERROR broadcasts.
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // These five manager actions drive PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Called even before the service connects; with no service it draws the idle state ("no
        // track", 0:00, disabled seek bar).
        updatePlayerUi();
    }

    /**
     * Only an expandable playlist is refreshed on restart. EXPANDED status starts a new expansion
     * and returns, SAVED reloads the file with a one-day max age, and any other status leaves the
     * current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Audio459791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The list position and current track are written whenever the screen leaves the
        // foreground.
        saveListPosition();
        // configChanging is cleared on each pause.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container when the delayed load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // No save is started while the manager is saving or expanding, so the save cannot overlap
        // another save or an expansion.
        if (playlistExpandable && !Audio459791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so it stops walking the playlist once the screen is hidden,
        // and its result is not applied.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is done when the bind is complete or still under way, and both flags are
        // cleared so the next onStart binds again.
        if (audioBound || audioBinding) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The cache service was also started in onStart, so unbinding alone does not stop it;
        // cacheBound is cleared so onStart binds again.
        this.unbindService(this.cacheConnection);
        cacheBound = false;
        // Each receiver is unregistered and its field nulled, so onStart registers a fresh one.
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached title and seek bar views are dropped so the next use looks them up again; with
        // seekBar null the progress updater stops rescheduling.
        titleView = null;
        seekBar = null;
        // stopRefreshAnimation also clears startProgressWhenReady, and stopTimeBlink leaves the
        // time visible.
        stopRefreshAnimation();
        stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled, and the pending item and service reference are cleared
        // before the superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only while a fetch is pending, so its absence after restore means no
        // fetch was running.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise it is not saved, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Starts a background expansion by the manager and shows the refresh animation; the result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio459791_PlaylistManager.class);
        // The playlist handed to the manager here is built without fromResources, so it carries
        // only the file name, load mode, current modes and id. The track arrays travel as resource
        // ids in the intent.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459791/playlist_16";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio459791_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459791_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459791_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459791_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459791_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459791_playlist.json");
        // The same file name that loadPlaylist and savePlaylist use is passed, together with
        // SAVE_AFTER_EXPANDING set to true.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, scrolls to the saved position, then starts any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click, item and
        // context-menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459791));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play runs only when the service is stopped, or paused on a different playlist, so a
        // paused track of this playlist is not restarted. Example: autoPlayIndex 3 with the
        // service paused on this same playlist plays nothing, but autoPlayIndex is still reset to
        // -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared only when both the playlist and the service exist, so
            // without the service the request waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service
     * exists, tells the service to play it.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // The playlist's current index changes even when no service exists yet, so a later
            // press of the play button starts from this row.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter returns an item at index and the service reference is
        // set.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            // The play action and the service class come from the service instance; the track
            // index travels as an extra.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlayerUi replace the status text with the service's
            // now-playing text.
            titleView = null;
            // If the connection was lost, the same intent is used to bind again and the UI update
            // is left to onServiceConnected.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Menu entries use the group id for the action and the item id for the row position, which
     * onContextItemSelected decodes. Groups added here are 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, and 11, 12, 13 and 19 for downloads.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A row without an item gets the generic title and no info entry, but the other
                // entries still follow.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhone, so a device whose phone type is NONE gets
            // only the notification and alarm entries.
            if (ringtoneAllowed && this.isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                // With no cache service the state counts as NONE, which leads to the two download
                // entries.
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                // A cached file offers deletion; a queued or downloading one offers cancelling;
                // anything else offers download-and-play and download-only.
                if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Row entries use the row position as item id; -1 is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The info entry stores the item and opens the progress dialog (id 3); that dialog's
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 share one flow. With write-settings access it goes straight to the
            // storage-permission step; otherwise the write-settings prompt comes first and
            // continues through onActivityResult. The group number doubles as the permission
            // request code.
            case 1: {
                if (ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        requestStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (this.canWriteSettings()) {
                        requestStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (this.canWriteSettings()) {
                        requestStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The share text falls back to "listening to" plus the app name when
                            // the built text is empty.
                            String shareText = this.buildShareText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download-and-play: a PendingIntent for the PLAY action of this row is built and
            // handed over with the download request, carrying the track index, player type,
            // playlist id, title, manager prefix and a second PendingIntent built from
            // createLoadIntent on the playlist file.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents that differ only in extras would otherwise match
                        // and replace one another.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459791_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio459791_PlaylistManager.createLoadIntent(this, "Audio459791_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise an
                            // explicit DOWNLOAD intent carries the url, AUTOPLAY true and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.url, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download-only uses the same two routes with AUTOPLAY false and no PendingIntent.
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the tap does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (groups 16 and 17) act only when the row is the service's current
            // track of this playlist.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning: for the service's current track it seeks to 0 and resets
            // the stored progress; for any other row only the stored progress is reset, which
            // needs the cache service. Rows are redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall to the superclass; every handled group returns true.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Records the pending action, then either asks for storage permission or, when it is already
     * granted, applies the action at once. Group 1 sets type 1, group 2 type 2 and group 3 type 4.
     */
    private void requestStorageThenSet(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;
        // When permission is missing, the answer arrives in onRequestPermissionsResult with the
        // group as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the platform says an explanation should
            // be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The negative button, any other button and cancelling all drop the
                            // pending request. Only the positive button asks for the
                            // permission.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio459791.this.pendingRequestCode = -1;
                                Audio459791.this.pendingRequestArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the group here, so it becomes the
                                // request code.
                                ActivityCompat.requestPermissions(Audio459791.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio459791.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio459791.this.pendingRequestCode = -1;
                                Audio459791.this.pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio459791.this.pendingRequestCode = -1;
                        Audio459791.this.pendingRequestArg = -1;
                    }
                });
            } else {
                // Without a rationale the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted: the pending values are cleared right after the action is
            // started.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument; the cancel
     * listener covers the dialog being cancelled.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageThenSet and map to ringtone types 1, 2 and
        // 4, with the row taken from pendingRequestArg. grantResults can be empty when the request
        // was interrupted, so the length is checked and nothing is done then or on denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the pending action and asks the user to open the system write-settings screen. On OK
     * that screen is started with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio459791.this.pendingRequestCode = -1;
                        Audio459791.this.pendingRequestArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this app's package so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio459791.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio459791.this.pendingRequestCode = -1;
                        Audio459791.this.pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio459791.this.pendingRequestCode = -1;
                Audio459791.this.pendingRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so this is true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Called from the live-stream listener. It clears the task and pending item at once, then
     * posts the dialog swap to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata streamInfo) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates it fresh.
                    Audio459791.this.removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * The item is treated as having no stream info when streamInfo is null or is the
     * ShoutcastMetadata.empty() instance. Artist, album and year are always reset here, and callers fill
     * them in afterwards.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastMetadata streamInfo) {
        // With stream info, the song title is appended after a blank line. Example: title "Radio
        // One" and song "Track A" give "Radio One", an empty line, then "Track A". The stream
        // block lists status (online when status is not 0), current and unique listeners, peak,
        // max and bitrate, one per line.
        if (streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself.
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewHtml(final String url) {
        // A null url counts as not new, so no stream query is made for it.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info dialog and dialog 3 the "getting track info" progress dialog.
        // Dialog 2 is never removed, so the managed-dialog machinery reuses it and onPrepareDialog
        // refills it on each showDialog(2).
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is stored so onPrepareDialog and onSaveInstanceState can find
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch; with no task running it
                // leaves the dialog state alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio459791.this.infoTask != null) {
                            Audio459791.this.infoTask.cancel(true);
                            Audio459791.this.infoTask = null;
                            Audio459791.this.pendingTrackInfoItem = null;
                            Audio459791.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections has a heading, a line view and a text. A section is shown only
        // when its string is non-empty, and missing views are skipped.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the placeholder string instead of a blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only in the description branch, and
                        // it is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // For dialog 3 the fetch is chosen by item kind: a live stream queries stream metadata
            // unless its url failed before, an asset is read through an AssetFileDescriptor by
            // AssetMetadataTask, and anything else goes to RemoteMetadataTask. Each listener
            // removes dialog 3 and shows dialog 2.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        final MetadataTask.Listener streamInfoListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastMetadata streamInfo) {
                                // An empty result records the uri as failed, so the next request for
                                // it skips the network and shows empty stream info.
                                if (streamInfo == ShoutcastMetadata.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // The task is stored in infoTask before it starts, so the progress
                        // dialog's cancel can stop it.
                        final ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamInfoListener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                // Shared by the asset and remote tasks. The item's own title and description are
                // filled first, then a non-empty fetched title replaces the title, and artist,
                // album and year are taken as fetched, possibly null, which onPrepareDialog treats
                // as empty.
                final MetadataTask.Listener trackInfoListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final ShoutcastMetadata trackInfo) {
                        infoTask = null;
                        Audio459791.this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    if (trackInfo != null) {
                                        if (trackInfo.title != null && trackInfo.title.length() > 0) {
                                            trackInfoTitle = trackInfo.title;
                                        }
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.url;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the url. Example: folder
                        // "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        final String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item the progress dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the code used when opening the write-settings screen. If access is now granted and
        // an action is pending, it continues with the storage step; if access is still missing,
        // the pending action is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    this.requestStorageThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhone() {
        // "phone" is the TELEPHONY_SERVICE name.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A null TelephonyManager counts as a phone, while PHONE_TYPE_NONE (no radio) does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is the track index and type the ringtone type (1, 2 or 4). The checks run in order:
     * storage mounted, playlist present, valid item, not a live stream, then a phone or a type
     * other than ringtone. Each failure shows its own toast.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (type 1) also needs a phone; notification and alarm sounds are
                    // allowed on any device.
                    if (this.isPhone() || type != 1) {
                        // The service gets the item, the playlist folder and the type;
                        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to their display names; any other value, such as 3, throws
     * IllegalArgumentException, so callers must pass one of the three. default is listed first,
     * but Java still matches cases 1 and 2 before falling to it.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                if (type == 4) {
                    return this.getString(R.string.alarm_sound);
                }
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the "mounted" state counts; a read-only mount or any other state fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the url when
     * the item allows sharing it, and wraps the result in the listening_to string. Example: title
     * "Song", artist "Band", album "Best", no year and shareable url u give "Song (Band, Best) u".
     * With no title the url alone is used whether or not it is shareable, and with neither the
     * text is empty.
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                text = audioItem.url;
                if (text != null && text.length() > 0) {
                    text = audioItem.url;
                } else {
                    text = "";
                }
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        text = details + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = details + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        text = details;
                        if (hasYear) {
                            text = details + year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop do nothing without a service.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts the current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    // Prev and next go to the service only while it plays this playlist. Otherwise
                    // the local index moves and the rows are redrawn without playing, and with no
                    // playlist a toast is shown.
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved or
                    // current mode.
                    if (id == R.id.indicator_shuffle) {
                        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                            return;
                        }
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                    if (id == R.id.indicator_repeat) {
                        final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                        // its toast.
                        switch (repeatMode) {
                            case OFF: {
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                return;
                            }
                            case ONE_TRACK: {
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                return;
                            }
                            case ALL_TRACKS: {
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service exists and its playlist matches this screen's by isSamePlaylist;
        // most UI updates and all player broadcasts are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // With the menu item present the action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the remembered request in either
     * case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and draws either the live player state, when the service
     * plays this playlist, or the idle state; with no seek bar in the layout nothing is drawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service has a loaded track the bar stays at 0 and the times are left
                // as they are.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced by the now-playing text when no title view is cached
                    // yet, or when the cached one still shows "no track". Example: after playTrack
                    // clears titleView, the new track's text replaces the old one.
                    if (titleView != null && statusText != null) {
                        if (statusText.equals(this.getString(R.string.no_track))) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                    } else {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (Audio459791.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In the idle state the rows are also redrawn from the playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(this.getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager for the saved file.
     */
    private void loadPlaylist(final long maxAge) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts;
        // NOT_LOADED starts an expansion.
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.action.LOAD", null, this, Audio459791_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459791_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The playlist is handed over through setLoadedPlaylist before the SAVE request starts,
        // and the file name matches the one used for loading.
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.action.SAVE", null, this, Audio459791_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459791_playlist.json");
        Audio459791_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while playing and while the service plays this playlist; when both
        // buttons exist, exactly one of them is visible.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode returns null only when getPrefs does,
        // since a missing key yields OFF, so the playlist and service fallbacks apply only then.
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode: saved preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = this.getSavedPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            // Turning shuffle on reshuffles the local playlist at once.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when isIdenticalTo does not report it identical
            // to the local one, which was just shuffled above; with no local playlist it is always
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and uses the accent; any other mode restores the
            // shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException; a missing key yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule for the shuffle mode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences in that
     * order, then shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
            // and differ by tint, inactive for OFF and accent for ALL_TRACKS.
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // This SRC_IN accent filter replaces the primary-colour filter set on the
                    // previous line.
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from getPlaylistMode and getRepeatMode, so they follow the
        // saved preferences first.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused; null or empty messages are
            // ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String time) {
        // Each of these setters caches its view after the first successful lookup and skips
        // without error when the view is absent.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void stopTimeBlink() {
        // Stopping forces the time visible so a blink that ended on the hidden phase does not
        // leave it hidden; nothing happens before the time view has been looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean cachedFileExists(final String fileName) {
        // False without a cache service or a file name; otherwise checks for the file under the
        // service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new list is handed over directly.
            if (servicePlaylist != null) {
                Playlist.verify();
                // Both callers assign the new list to this.playlist first, so this compares the
                // service's list with the new one; when they are identical, no index repair is
                // done.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service playing some other playlist is left untouched and does not receive
                    // the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the new playlist holds the item
                    // the service is playing there. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4, but the new list holds another track at
                    // 4; the current item is then looked up and, if found at 6, index 6 becomes
                    // current. If it is not found, -1 fails isValidIndex and the current index
                    // stays as loaded.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // A named shared-preferences file holds the shuffle and repeat modes; the list position
        // uses the activity's own getPreferences file instead.
        return this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // 0 is used when no position was saved.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no completely visible row) is stored as 0. The playback state name and current
            // track are saved alongside when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-visible action with the share icon.
        if (showShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needRefreshAction is set, and a refresh animation
        // requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Each time the menu opens, the submenus' choices are checked to match the current shuffle
        // and repeat modes.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final MenuItem shuffleChoice = submenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubmenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only shows a "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position first, then starts a new expansion.
                this.saveListPosition();
                this.expandPlaylist();
                getAudioEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // With no playlist the repeat choices change nothing and report unhandled, so the
                // superclass sees the selection.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the service has a loaded track, the text is built from its now-playing
                // text, ignoring "no track", plus the url if shareable; otherwise it comes from
                // the playlist's current item through buildShareText.
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(playlist.getCurrentItem());
                }
                // An empty result falls back to "listening to" with the app name.
                String listeningTo = shareText;
                if (shareText.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode but report unhandled, so the superclass also sees
            // the selection.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Receives the player's broadcasts; every action is ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the status is blanked unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A non-empty text arriving while the service is
                // stopped, when the status shows something other than "no track", blanks the
                // status instead. Example: stopped with status "Song A" and new text "Song B"
                // leaves an empty status.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
            } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                // A null message leaves the status as it is.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A LOADED broadcast starts a sync task only when none is running; the rows are
            // redrawn for every broadcast.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                // The activity is set before execute, since doInBackground reads its fields.
                cacheTask.activity = Audio459791.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The new playlist is read from getLoadedPlaylist, not from the intent.
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old local list, and in that case the service is
                // given the new one below.
                final boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so they come from the preferences or the old
                // playlist rather than the loaded one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist loaded = Audio459791_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    // After loading, the list is shown, the indicators redrawn and the list saved
                    // again, then the player UI is refreshed and the paused blink resumed if
                    // needed.
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED is answered with a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without saving or redrawing the player; the
                // animation stops whether or not a list arrived.
                final boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist expanded = Audio459791_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio459791.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Save and load errors end without any visible change; an expansion error stops
                // the refresh animation. A status name outside PlaylistStatus makes valueOf throw.
                final String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Both actions are recognised, but neither branch runs any code.
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs one pass over the playlist off the main thread to reconcile cache states, and redraws
     * the rows on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459791 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground; nothing is redrawn when the task was
            // cancelled or nothing changed.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files on disk and the player
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Without a playlist and a bound cache service nothing is checked and false is
            // returned.
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player connected, play states are corrected too; without one, only the
                // downloaded flags are.
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against, but isPlayingItem then has no effect because both checks that use
                    // it also test playingThisPlaylist.
                    final AudioItem playingItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop ends the walk early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or its file is
                                // gone. A DOWNLOADED state without the flag gets the flag if the
                                // file exists, or is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item that can be downloaded is
                                // started now; an item marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // row is skipped and changed is not set for it.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag checks run, with the same rules as
                    // above; rows that already match are skipped.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.url;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Empty body: after cancellation AsyncTask calls onCancelled instead of onPostExecute, so
         * a cancelled pass redraws nothing.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
