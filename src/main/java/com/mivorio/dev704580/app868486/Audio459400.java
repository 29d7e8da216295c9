/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and cache state handled by a bound AudioCacheService. The playlist
 * is either built at once from string-array resources or, when it is expandable, loaded, expanded
 * and saved by the Audio459400_PlaylistManager service, which hands the result back through a
 * static slot and a local broadcast. onStart binds both services and registers the local broadcast
 * receivers, and onStop unbinds and unregisters them, so all service-driven UI updates happen only
 * between those two calls. The playlist, audioService and cacheService fields are shared by the
 * menu handlers, the receivers, the dialogs and a background CacheSyncTask. Context-menu actions
 * run through a permission chain (write-settings screen, then storage permission) before a sound
 * is set, or fetch track metadata on a background task behind a progress dialog.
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
import android.widget.AdapterView;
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class Audio459400 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,

        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    // One checker shared by every instance of this activity; isParentReachable passes it this
    // activity and the "material" key.
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    // -1 means not computed yet; onCreate fills it once from AppUtils.getAccentColor, and it is
    // later passed to AppUtils.getAppName when the share text falls back to the app name.
    int appAccentColor = -1;
    // Set by onToolbarSwatchReady only when a swatch is supplied (not -1), and used as the
    // background of the music controls bar.
    private int swatchColor;

    // Request identifiers for permission requests
    private static final int RINGTONE_REQUEST_ID = 1;
    // These request ids are the permission request codes given to
    // ActivityCompat.requestPermissions, and onRequestPermissionsResult and
    // requestStoragePermission switch on them to pick the sound type; 50 is the
    // startActivityForResult code for the write-settings screen, matched in onActivityResult.
    private static final int NOTIFICATION_SOUND_REQUEST_ID = 2;
    private static final int ALARM_SOUND_REQUEST_ID = 3;
    private static final int WRITE_SETTINGS_REQUEST_ID = 50;

    // Dialog identifiers
    private static final int TRACK_INFO_DIALOG = 2;
    // Ids for the managed dialogs; showDialog, onCreateDialog, onPrepareDialog and removeDialog
    // all key on them, separately from the request ids above.
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    // Each context-menu entry carries one of these as its group id and the playlist position as
    // its item id, so onContextItemSelected switches on the group and uses the item id as the
    // track index.
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_UNQUEUE_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /*
     * Broadcast manager and receivers
     */
    private LocalBroadcastManager broadcastManager;
    // Each receiver is non-null only while registered with broadcastManager; onStart registers
    // only null ones and onStop unregisters and nulls them, which keeps a receiver from being
    // registered twice.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /*
     * Service and cache connections
     */
    private AudioService audioService;
    // Valid only while the cache connection is up; menu and download code checks it for null and
    // otherwise falls back to sending intents to AudioCacheService.
    private AudioCacheService cacheService;
    // Set true on connection and cleared in onStop or on disconnect; onStart binds the cache
    // service only while it is false.
    private boolean cacheBound;
    // At most one sync runs at a time: the cache receiver starts a new one only when none exists
    // or the last has FINISHED, and onStop cancels and drops it.
    private CacheSyncTask cacheSyncTask;
    private MetadataLoader cacheHelper;

    /*
     * Metadata management
     */
    private String statusText;
    // Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
    // onSaveInstanceState reads the scroll position from it.
    private View trackInfoView;

    // Vertical scroll offset of the description scroll view, saved in the bundle and reapplied
    // after the dialog is laid out; new track info resets it to 0.
    int trackInfoScrollY;

    // Text of the track info dialog, filled by loadTrackInfo or by the non-live metadata listener
    // and saved in the instance state so the dialog can be refilled after recreation; an empty or
    // null value hides that section.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    // The item whose info is being fetched: set before the progress dialog is shown, read by
    // onPrepareDialog to start the lookup, and cleared once a result arrives or the lookup is
    // cancelled. It is saved as "GettingTrackInfo" so a recreated activity knows a lookup was
    // underway.
    AudioItem pendingItem;
    // The running metadata lookup, kept so onDestroy and the progress dialog's cancel listener can
    // cancel it.
    MetadataTask metadataTask;
    // URL compared by isNewMetadata: when a live item's URL equals it, the stream query is skipped
    // and only the plain title is shown. Marked volatile so a write on one thread is seen by
    // others.
    volatile String lastBadHtml;

    // True when Playlist.isExpandable reports the playlist is built by the manager service; it
    // gates saving in onStop and reloading in onRestart, and survives recreation through the
    // bundle.
    private boolean playlistExpandable;
    // When true, the first track is played as soon as both the service and the playlist are
    // available; it is cleared once that happens.
    private boolean autoPlayPending;
    // Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
    private boolean configRetained;
/*
 * Use the RecyclerView implementation of a list.
 */
    protected RecyclerView recyclerView;
    // Kept so the first fully visible row can be saved on pause and scrolled back to when the
    // adapter is refreshed.
    protected LinearLayoutManager layoutManager;
    // The refresh action item, non-null only while the built menu keeps it; showRefreshIcon and
    // hideRefreshIcon expand or collapse its action view.
    private MenuItem refreshMenuItem;
    // Records a request to show refresh progress that arrived before the menu existed;
    // onCreateOptionsMenu honours it once the item is found.
    private boolean startProgressWhenReady;
    // Whether the refresh item stays in the options menu; it is true for manager-built playlists
    // and survives recreation in the bundle.
    private boolean needRefreshAction;
    // True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
    // only when it is set, and OK or cancel clears it.
    boolean showingTrackInfo;

    // The activity's playlist; it may be replaced by the service's own instance in
    // onServiceConnected or by a playlist the manager loads, so other code must not hold on to an
    // old reference.
    private Playlist playlist;

    /*
     * Player controls
     */
    private SeekBar seekBar;
    // These views are looked up lazily on first use; setting one back to null (as onStop and
    // playTrack do) forces a fresh findViewById on the next update.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // -1 in both means no permission flow is in progress; otherwise they hold the sound request id
    // and the track index, so the asynchronous permission or settings result knows what to set.
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // A single Toast is created once and reused, so a new message replaces the text of the one
    // already showing.
    private Toast toast = null;

    // ARGB defaults with an alpha byte of 0xdf over white; applyThemeColors replaces them when the
    // toolbar theme supplies colours.
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    // serviceBinding is set when bindService is issued and serviceBound when the connection
    // arrives; checking both keeps a second bind from starting while one is pending, and onStop
    // clears both after unbinding.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /*
     * Menu item visibility
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // Flipped on every blink tick; the current-time view takes the value it had before the flip.
    private boolean blinkVisible = false;

    // Created with the activity, so it posts to the main thread; loadTrackInfo uses it to apply
    // results that may come from a background thread.
    private final Handler handler = new Handler();

    // Display rotation captured in onCreate; -1 means no display was returned.
    private int lastRotation = -1;

    // Track to play once the service and playlist are ready, from the "AutoPlayTrack" extra; -1
    // means none, and it is reset to -1 after one use so a reconnect does not replay it.
    private int autoPlayIndex = -1;

    /*
     * Manage the service bindings
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService; get() may yield null, which the null checks below allow for.
            ServiceBinder binding = (ServiceBinder)service;
            audioService = (AudioService)binding.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so they show the service's real state before any
            // playlist swap or auto-play below.
            updatePlayerUi();

            /*
             * Start the blink animation if the current playlist is loaded and paused.
             */
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // A service already paused on this playlist gets the blinking time display right
                // away, just as a Paused broadcast would give it.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            /*
             * Either retrieve the current service playlist or assign our playlist to it.
             */
            if (playlist != null && audioService != null) {
                // This local shadows the field. A service with no tracks receives our playlist; a
                // service holding the same playlist keeps its own instance, which the activity and
                // adapter adopt so both share one current index and state; a service holding some
                // other playlist is left alone.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio459400.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    if (Audio459400.this.playlist.isSamePlaylist(playlist)) {
                        // After this assignment, changes the activity makes to the playlist also
                        // change the service's copy, since it is the same object.
                        Audio459400.this.playlist = playlist;

                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                /*
                 * Either play the track selected by AutoPlayTrack or start at the beginning
                 * (if autoPlayPending flag is set).
                 */
                if (autoPlayIndex >= 0) {
                    // For example, an intent with AutoPlayTrack = 3 plays the fourth row here once
                    // the service connects; both auto-play markers are then cleared so the start
                    // happens only once.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without an explicit index, a pending auto-play starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // The indicators are redrawn here because the stored modes may now be applied to a
            // service that has just become available.
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, and the next
            // onStart binds again because neither flag is set.
            serviceBound = false;
        }
    };

    // Binds the cache service and points it at this activity's cache file as soon as the
    // connection is made.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binding = (ServiceBinder)service;
            // The target cache is selected first so that the merge below folds the entries of the
            // other file into it before that file is deleted.
            cacheService = (AudioCacheService)binding.serviceReference.get();
            cacheBound = true;

            // Select this activity's cache file
            cacheService.selectCache("audio_cache.dat");

            // Merge any previous cache file into this one
            cacheService.mergeAndDeleteCache("Audio459400_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference; the cleared flag makes the next onStart bind
            // again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Each tick of the timer runs this runnable; it is started when playback is paused on this
    // playlist and stopped by stopBlink and onDestroy.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            /*
             * Blink the time display.
             */
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipping after applying the visibility alternates the view between shown and
                // hidden on successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Update the playback progress every second
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms only
        // while the service reports playing, so the loop ends on its own at pause or stop, or when
        // onStop nulls the seek bar.
        @Override
        public void run() {
            // If there's no service, then return
            if (audioService == null)
                return;

            // If the seekbar is inactive, then return
            if (seekBar == null)
                return;

            // Set the progress based on the actual instantaneous position
            int progress = audioService.getCurrentPosition();
            // -1 means the service has no position to report; the bar gets -1 and the time text
            // shows 0:00 instead of a formatted value.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // Reschedule if playing
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the callback to that view's message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared checker for this activity with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from the activity_000_classes
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label reported as this screen's type for analytics; the title comes from the
        // activity title string below.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459400_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // These hooks tell the base activity to leave the window colour alone, to use a toolbar,
        // and that this is not a detail screen.
        return false;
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
    protected void setContentView() {
        // The audio_main layout must hold the recycler, music_controls stub and ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up before any view lookup below.
        super.onCreate(savedInstanceState);

        /*
         * Create our local broadcast manager.
         */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Set the action bar title.
         */
        setToolbarTitle(R.string.Audio459400_activity_title);

        /*
         * Inflate the music controls view stub with the "music_controls" layout.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub receives the music_controls layout; with NO_ID as the inflated id the inflated
        // root keeps the id its own layout gives it instead of taking the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        /*
         * Track down and assign the media controls.
         */
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each control registers this activity as its click listener, and onClick tells them apart
        // by view id; a control missing from the layout is skipped.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null)
            indShuffle.setOnClickListener(this);
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null)
            indRepeat.setOnClickListener(this);


/*
 * Initialize the RecyclerView and a default LinearLayoutManager
 */
        // Assign the RecyclerView with a linear layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only the item content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the value used for the app name when sharing
        if (appAccentColor == -1)
            appAccentColor = AppUtils.getAccentColor(this);

        // Becomes true when a track info lookup was in progress before recreation; it shortens the
        // playlist load age below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            /*
             * Retrieve the metadata parameters
             */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459400_PlaylistManager.getLoadedPlaylist();
            }

            // The dialog text is restored so onPrepareDialog can refill a re-shown track info
            // dialog without fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also writes it into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored flags: a deferred refresh-progress request, whether the refresh item is
            // kept, and whether the playlist is manager-built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Retrieve the requested extras (if any)
         */
        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the auto-play index was already
        // used once.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the first track starts off; only the AutoPlayTrack index can trigger
        // playback on creation.
        autoPlayPending = false;

        /*
         * If the playlist manager is not loading or expanding, then load or build our playlist now.
         */
        if (!Audio459400_PlaylistManager.isLoadingOrExpanding(this)) {
            // A non-expandable playlist is built synchronously from the track string arrays and
            // shown at once; an expandable one is requested from the manager and arrives later
            // through PlaylistManagerReceiver.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio459400_track_types,
                            R.array.Audio459400_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The file name, modes and class-name id set here match those used by
                // expandPlaylist, so both paths yield playlists with the same identity.
                expander.fileName = "Audio459400/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Audio459400_track_files,
                                R.array.Audio459400_track_titles,
                                R.array.Audio459400_track_descriptions,
                                R.array.Audio459400_track_types);
                // The stored shuffle and repeat modes are applied to the new playlist before it is
                // built.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The activity's class name serves as the playlist id.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // With the playlist built, the adapter is created and the saved scroll position
                // restored straight away.
                refreshPlaylistAdapter();
            } else {
                // maxAge is 0 when a track info dialog is showing or being fetched and otherwise
                // 86400000 ms, that is 24 hours; the manager receives it as MAX_AGE_MILLISECS.
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || haveTrackInfo)
                        ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
        } else {
            // The manager is already busy with this playlist, so nothing is requested; on a fresh
            // start both flags come from isExpandable, and after recreation they come from the
            // bundle.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio459400_track_types,
                                R.array.Audio459400_track_files);
            // While the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio459400_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // Set the stream load volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        // Loads an ad into the content ad container of the layout.
        AdManager.loadAd(this, adlayout);

        /*
         * Get and save the current screen rotation.
         */
        WindowManager winman =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        Display display = winman.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        /*
         * Apply theme colors
         */
        applyThemeColors(-1);
    }

    // Passing -1 derives the accent colour from the toolbar theme; with no theme the accent keeps
    // its previous value. Play, pause, skip buttons, title and times take the accent, while the
    // shuffle and repeat indicators take the muted tint until updateShuffleIcon or
    // updateRepeatIcon recolour them by mode.
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            /*
             * Derive the accent color from the toolbar theme, if there is one.
             */
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // The control colour is taken from a context themed with the toolbar theme.
            if (theme != 0)
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
        } else
            this.accentColor = accentColor;

        // We might recolor these later
        tintColor = this.accentColor;

        /*
         * Derive the tint color from the toolbar theme, if there is one.
         */
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // The tint is the theme's muted version of the accent chosen above, so it has to be
        // computed after the accent.
        if (theme != 0)
            tintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), this.accentColor);

        /*
         * Assign button bar colors.
         */
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Recolor the track title
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        // Recolor the current playback time
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        // Recolor the skip previous and skip next buttons
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Recolor the total playback time
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch was found; the controls background is then left as it is, but the
        // accent is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Assign the swatch color to the music controls background.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }

        // The swatch's accent colour overrides the theme-derived one.
        applyThemeColors(accentColor);
    }

    /*
     *******************************************************************************
     * Custom event parameters
     *******************************************************************************
     */
    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update the player type
        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the Audio Service, creating it if necessary.
         */
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is raised before bindService so another onStart before the connection
            // arrives does not bind again; BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The player type extra is sent as 0, not the playerType read above.
            startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Start and bind the cache service, so downloads it runs outlive the screen.
         */
        if (!cacheBound) {
            // startService keeps the cache service running after this activity unbinds, and the
            // bind gives direct access to it while the activity is visible.
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // The cache receiver listens for cache loaded, file downloaded and file deleted
            // broadcasts so rows can be redrawn and cache state checked.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        IntentFilter intentFilter = null;

        /*
         * Register our receivers
         */
        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors from the audio
            // service all reach AudioServiceReceiver through this filter.
            intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            // Results of setting a ringtone, notification or alarm sound arrive here.
            intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        /*
         * Update the player controls in our player UI
         */
        updatePlayerUi();
    }

    /*
     *******************************************************************************
     * Framework event handlers
     *******************************************************************************
     */
    @Override
    protected void onRestart() {
        // Only manager-built playlists react: an EXPANDED status starts a new expansion, while a
        // SAVED status reloads the saved file if it is at most 24 hours old.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            
            PlaylistStatus status = Audio459400_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

        // The first visible row and the playlist's playback state are written on every pause so
        // they survive a stop or process death.
        saveListState();

        // Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad load into the same container when the base activity signals a delayed
        // load.
        LinearLayout adlayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adlayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        /*
         * Save the playlist unless the playlist manager is busy with it.
         */
        if (playlistExpandable && !Audio459400_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A running sync is cancelled so it does not touch cache state after the activity has
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /*
         * Unbind from the service.  The audio player will continue to run
         * in the background.
         */
        if (serviceBound || serviceBinding) {
            // The binding is dropped even if the connection has not arrived yet, and both flags
            // are cleared so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = serviceBinding = false;
        }
        // The cache service itself was started with startService, so unbinding here does not end
        // running downloads.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        /*
         * Unregister the receivers
         */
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

        // Dropping these views stops progressUpdater at its next run, since it returns when
        // seekBar is null, and forces fresh lookups after a restart.
        titleView = null;
        seekBar = null;

        // Hide the refresh icon
        hideRefreshIcon();
    }

    /**
     * Handle the Activity destruction.
     */
    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps a late result from showing a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        // The blink timer is stopped so it does not keep toggling a view of a finished activity.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running, so a restored null means
        // none.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field keeps the last known value but is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the current scrolling position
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

        // These flags let onCreate skip recomputing refresh and expandability state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     *******************************************************************************
     * Functional methods
     *******************************************************************************
     */
    /**
     * Start the expansion of our playlist by the playlist manager service.
     */
    private void expandPlaylist() {
        // Stores a template playlist in the manager's static slot, then asks the manager to fill
        // it from the four track arrays and save the result as Audio459400_playlist.json; the
        // outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
        Intent service = new Intent("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio459400_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459400/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The template is placed in the static slot before startService, so it is there when the
        // manager handles the intent.
        Audio459400_PlaylistManager.setLoadedPlaylist(expander.build());
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio459400_track_files);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio459400_track_titles);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio459400_track_descriptions);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio459400_track_types);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459400_playlist.json");
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        // Shows the refresh progress now, or defers it until the menu exists.
        showRefreshIcon();
    }

    /**
     * Refresh the adapter with the current playlist.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as item click, context menu and other
        // listener, and later calls only swap its playlist. An auto-play then starts only when the
        // service is stopped, or paused on a different playlist, so a paused session of this same
        // playlist is not restarted.
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            // Rows are inflated from audio_list_row_audio459400.
            adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio459400);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the current scroll state
        restoreListScroll();

        /*
         * Start a pending auto-play if the service is stopped, or paused on another playlist.
         */
        if (playlist != null && audioService != null) {
            boolean serviceIsSamePlaylist;
            // For example, with autoPlayIndex 2 and the service paused on another playlist, track
            // 2 starts; if the service is paused on this playlist, nothing plays but the index is
            // still cleared.
            if (autoPlayIndex >= 0) {
                serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist))
                    playTrack(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    /*
     * Start the playback of a selected item
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position means no valid row was clicked.
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Marks the position as current, takes the row's item from the adapter, and when both the item
    // and the service exist, hands the playlist to the service and sends the play intent with the
    // track index. A service that is not bound yet is bound with the same intent so the controls
    // update on connection.
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        // recyclerView must already be set up by onCreate, since it is dereferenced here without a
        // check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        /*
         * Submit the current playlist to the service and play the track in the current
         * playlist that matches the index.
         */
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Start the playback
            audioService.setStartPending(false);
            // The play action and class come from the running service, so the intent reaches the
            // same service instance.
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(service);

            // Force the title view to be reassigned
            titleView = null;

            // Bind if necessary to update the seek bar progress
            if (!serviceBound) {
                // Binding with the play intent makes onServiceConnected refresh the controls once
                // the service answers.
                serviceBinding = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /*
     * Perform repeat and shuffle mode functions
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in their own named preferences file, separate from the
        // per-activity preferences used for the list scroll state.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity",
                MODE_PRIVATE);
    }

    // Applies the repeat mode to the service and the playlist, redraws the indicator, stores the
    // mode name under "REPEAT_MODE" and toasts the message if it is not empty.
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Update the repeat mode indicator
        updateRepeatIcon(repeat);

        // commit writes synchronously, so a getRepeatMode call right after reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());

                // Update the preferences immediately
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Shuffles our playlist, then the service's playlist unless it is identical to ours; with no
    // playlist of our own the service's list is always shuffled in SHUFFLE mode. The mode name is
    // stored under "PLAYLIST_MODE".
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        /*
         * Update our playlist
         */
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /*
         * Update the service playlist if it exists
         */
        Playlist audioPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // Only shuffle the list if it doesn't already have our playlist's order.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.isIdenticalTo(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // Update the preferences immediately
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // The stored preference wins; because loadRepeatModePref defaults to OFF when nothing is
    // stored, the playlist and service fallbacks are reached only when no preferences object is
    // returned.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatModePref();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    // Same order as getRepeatMode: preference first (defaulting to SEQUENTIAL when nothing is
    // stored), then playlist, service, and finally SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleModePref();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    // The stored text must be a RepeatMode constant name, since valueOf throws
    // IllegalArgumentException for any other string.
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    // The stored text must likewise be a ShuffleMode constant name.
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /*
     * Restore the playlist scroll state
     */
    private void restoreListScroll() {
        // Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls
        // there without animation.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /*
     * Persist the playlist scroll state
     */
    private void saveListState() {
        // Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
        // together with the playlist's playback state name and current index.
        int listPosition = 0;
        if (layoutManager != null) {
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;

            // Persist the resulting list index and the playlist state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Called to inflate the "Options" menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from audio_list_options_menu; share and refresh are then kept or removed
        // by the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share action in the action bar.
        if (shareMenuVisible) {
            // When shown, the share action is forced into the action bar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-built playlists; a progress request made
        // before the menu existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshIcon();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /*
         * Select the proper shuffle radio option
         */
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The shuffle submenu is a radio group: SEQUENTIAL checks "off" and any other mode checks
        // "on".
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int resId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        /*
         * Select the proper repeat radio option
         */
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int resId;
                // ONE_TRACK and ALL_TRACKS map to their own entries and every other mode checks
                // "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called upon menu item selection and sets the mode according to the menu item selected.
     *
     * @param item we're selecting
     * @return true if the option has been handled and false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set result to true; any item left false, including the shuffle
        // choices, is also passed to the base class.
        boolean result = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                // Builds the share text in order: the service's loaded track title (unless blank
                // or the no_track text) plus a shareable URL; otherwise the selected playlist
                // item; and when still empty, a "listening to" line naming the app.
                String message = "";

                // Share what is currently playing.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Start with the track title.
                    String trackTitle = audioService.getNowPlayingText();
                    // For example, a now-playing text of "Song A" becomes the listening_to string
                    // formatted with "Song A", then a shareable item URL is appended after a
                    // space.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    // Append the URL of a podcast item.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.url;
                    }
                }
                // Share what is currently selected.
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Start with the track title if available, followed by a URL, if available.
                    String stringToShare = getListeningToText(playlist.getCurrentItem());
                    message = stringToShare;
                }

                // Otherwise, assume that there's nothing current playing.
                if (message.length() == 0) {
                    // Share the app.
                    String appName = AppUtils.getAppName(this, appAccentColor);

                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                result = true;
                break;

            // Jumping to the current track only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat modes change only when a playlist exists; without one the item is passed
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Stop is sent to the running service if there is one; the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;

            case R.id.refresh:
                /*
                 * Refresh the source of our current playlist.
                 */
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist matches with ours,
        // whether it is playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        /*
         * Don't do anything if the playlist doesn't exist or the requested position doesn't exist.
         */
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The header shows the track title when the item exists; each added entry uses the
        // position as its item id so the selection handler can find the track.
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone setting is offered only on devices with telephony.
        if (ringtoneAllowed && isPhoneDevice())
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
            // Only downloadable, non-live tracks get cache entries: a cached file offers delete, a
            // queued or downloading one offers cancel, and any other state offers both
            // download-and-play and plain download.
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(track.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(track.url))
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                menu.add(GROUP_UNQUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            else {
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Handle the selected context menu item for the track at the item's position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int itemId = item.getItemId();
        // INVALID_POSITION (-1) means the entry is not tied to a track, so the base class handles
        // it.
        if (itemId == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE:
                // Writing settings is checked first: if allowed, the storage permission step
                // follows; otherwise the user is sent to the settings screen, and onActivityResult
                // resumes the chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_REQUEST_ID, itemId);
                    else
                        requestSettingsPermission(RINGTONE_REQUEST_ID, itemId);
                }
                break;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_SOUND_REQUEST_ID, itemId);
                    else
                        requestSettingsPermission(NOTIFICATION_SOUND_REQUEST_ID, itemId);
                }
                break;

            case GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_SOUND_REQUEST_ID, itemId);
                    else
                        requestSettingsPermission(ALARM_SOUND_REQUEST_ID, itemId);
                }
                break;

            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The item id is the track's position in the playlist.
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = getListeningToText(audioItem);
                            // An empty listening text falls back to a line naming the app.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appAccentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    // Only downloadable, non-live items are fetched; other items are ignored
                    // without a message.
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive()) {
                        /*
                         * Download and cache the file.  Play it when ready.
                         */
                        int requestId = RequestCodes.next();
                        PendingIntent autoPlayIntent;
                        // This local copy shadows the field, so the extras below use the playlist
                        // current at the moment of the click.
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        Intent autoPlay = new Intent(
                                "com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        // When the download finishes, this intent asks AudioService to play the
                        // track at this index, along with what the service needs to reload the
                        // playlist by id and manager prefix.
                        autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemId);
                        autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                        // Pass the playlist id and the playlist manager's action prefix to the service.
                        if (playlist != null)
                            autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio459400_PlaylistManager.getActionPrefix());

                        // Include the track title, if present.
                        if (trackTitle != null && ! trackTitle .isEmpty())
                            autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio459400_PlaylistManager.createLoadIntent(
                                this, "Audio459400_playlist.json");
                        // A PendingIntent for reloading Audio459400_playlist.json through the
                        // manager is nested in the play intent.
                        autoPlay.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        autoPlayIntent = PendingIntent.getService(this, requestId,
                                autoPlay, 0);

                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is queued directly with the
                            // auto-play intent; otherwise the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent icon_Download = new Intent(
                                        "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(icon_Download);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive()) {
                        // A plain download without playback: direct call when bound, or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent icon_Download = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(icon_Download);
                        }
                    }
                }

                break;

            case GROUP_UNQUEUE_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;

            case GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent icon_Download = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            icon_Download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(icon_Download);
                        }
                    }
                }

                break;

            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Set the track info and start the query
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case GROUP_PLAY:
                // Plays the chosen track and records the analytics keys; the stream entry below
                // does the same.
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case GROUP_STREAM:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                /*
                 * Pause the service if the selected track is the current track of our playlist.
                 */
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(action);
                }
                break;

            case GROUP_STOP:
                /*
                 * Stop the service if the selected track is the current track of our playlist.
                 */
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(action);
                }
                break;

            case GROUP_RESET_POSITION:
                /*
                 * Move the selected track back to its beginning.
                 */
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // The current track is sought back to 0 and its stored cache progress reset;
                    // any other track has only its stored progress reset, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(itemId), 0);

                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);

                        updated = true;
                    }

                    // If there was an action, update the display
                    if (updated) {
                        // All rows are redrawn so the reset position shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    // Records the request so the asynchronous result can complete it. Without the storage
    // permission, an explanation dialog or the system prompt is shown and
    // onRequestPermissionsResult finishes the job; with it, the sound is set at once and the
    // pending request cleared.
    private void requestStoragePermission(int requestId, int parameter) {
        this.pendingRequestCode = requestId;
        this.pendingRequestArg = parameter;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is NOT already granted.
            // Check if the user has been asked about this permission already and denied
            // it. If so, we want to give more explanation about why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK opens the system permission prompt with the stored request
                                // code; cancel, or any other button, abandons the pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request dialog.
                                        ActivityCompat.requestPermissions(Audio459400.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also abandons the pending request.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // Show the system permission request dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Each request id maps to a RingtoneManager sound type; any other id sets nothing.
            switch (requestId) {
                case RINGTONE_REQUEST_ID:
                    setAsSound(parameter, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_ID:
                    setAsSound(parameter, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_ID:
                    setAsSound(parameter, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    // One click listener serves both buttons and tells them apart by the button value it receives.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        /*
         * Create and display the prompt
         */
        new AlertDialog.Builder(this)
                .setMessage(message)
                // Set the positive button click listener
                .setPositiveButton(android.R.string.ok, clickListener)
                // Set the negative button click listener
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The sound is set only when the first result is granted; the stored index is used because
        // the permission result carries no track information. The pending request is cleared after
        // every outcome, including unknown codes.
        switch (requestCode) {
            case RINGTONE_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.  Proceed to set the ringtone.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION_SOUND_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.  Proceed to set the notification sound.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARM_SOUND_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.  Proceed to set the alarm sound.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    // Records the request and offers to open the system screen where the user grants permission to
    // change system settings; the return arrives in onActivityResult under
    // WRITE_SETTINGS_REQUEST_ID.
    private void requestSettingsPermission(int requestId, int parameter) {
        this.pendingRequestCode = requestId;
        this.pendingRequestArg = parameter;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the settings page to manually grant the permission.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ID);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Before API 23 (M) no runtime grant exists, so writing is treated as allowed.
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // May be called from the metadata task's thread, so the fields are changed and the dialog
    // shown inside a runnable posted to the main-thread handler. The task and pending item are
    // cleared right away so a cancel does not act on a finished lookup.
    private void loadTrackInfo(final AudioItem item, final ShoutcastMetadata info) {

        // Clear the task
        metadataTask = null;
        pendingItem = null;

        // Since this may be called from another thread, post a runnable to the handler
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String separator = System.getProperty("line.separator");

                    // Load the track info
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        // For example, item title "Station" and song title "Tune" give "Station",
                        // two line breaks, then "Tune"; an empty song title leaves only the item
                        // title.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status shows online for any non-zero status, followed by listener
                        // counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups fill no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // The info dialog is shown only after all fields are set, because
                    // onPrepareDialog reads them.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewMetadata(item.url);
                }
            });
    }

    /*
     * Check whether the URL differs from the last one that returned bad metadata.
     */
    private boolean isNewMetadata(String urlString) {
        // A null URL never counts as new, and a URL equal to lastBadHtml is treated as known bad.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflate the track info view and build the dialog around it
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // A managed dialog is created once per id until removeDialog; onPrepareDialog
                // refills its views every time it is shown.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dlg = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear the showing flag so a recreated
                                        // activity does not re-show the dialog.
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

            case TRACK_INFO_PROGRESS_DIALOG:
                // An indeterminate progress dialog; cancelling it stops a running lookup and
                // removes the dialog so the next request builds a fresh one.
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                ((ProgressDialog)dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Refills the track info dialog from the saved fields, or starts the lookup when the
        // progress dialog is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to be visible and its view was
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // An empty or null title is replaced by the no-title text.
                TextView status = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (status != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        status.setText(trackInfoTitle);
                    else
                        status.setText(getString(R.string.track_has_no_title));
                }

                // Artist info
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text only when its text is non-empty, and hides all
                // three otherwise.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast status
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position, if any
                        final ScrollView sv =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the scroll view is laid out; a
                        // scroll before layout would have no effect.
                        if (sv != null)
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // The item is captured in a final local because the listeners below run later,
                // after pendingItem may be cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, query the stream's status unless its URL last gave bad metadata.
                    if (item.streamType.isLive()) {
                        // A live stream whose URL is not known bad is queried in the background;
                        // the listener drops the result during a configuration change, leaving the
                        // saved pendingItem to restart the lookup after recreation.
                        if (isNewMetadata(item.url)) {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    if (!isChangingConfigurations())
                                        loadTrackInfo(item, info);
                                }
                            };

                            // Create the task and attach the listener.
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(listener);
                            metadataTask = streamTask;

                            // Start the task
                            streamTask.execute(new String[]{item.url});

                        } else
                        // Show the track info without stream details
                            loadTrackInfo(item, ShoutcastMetadata.empty());
                    } else {
                        // For files the listener ignores the stream metadata and fills the dialog
                        // from the item's own title, album, artist, year and description.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                if (!isChangingConfigurations()) {
                                    // Remove the dialog
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    metadataTask = null;
                                    pendingItem = null;

                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = item.album;
                                    trackInfoArtist = item.artist;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            }
                        };

                        // Read the metadata from the asset file or from the remote file.
                        if (item.isAsset()) {
                            // For example, folder "music" and url "a.mp3" open the asset
                            // "music/a.mp3"; an empty or null folder leaves the url unchanged.
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.url;

                                // Prefix the file name with the playlist's asset folder, if any.
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder))
                                    fileName = playlist.folder + "/" + fileName;

                                // Start the task
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the lookup is dropped and the
                                // dialog falls back to the plain title.
                                ex.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Just use the track title
                                            loadTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                            }
                        } else {
                            // Pass the current URL to the info task.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            // Remote files are read from their URL on a background task.
                            metadataTask = remoteTask;

                            // Start the task
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-loop pass.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                }

                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_ID:
                // The user returns here from the settings screen but might not have
                // granted permission.
                if (canWriteSettings()) {
                    // Returning from the settings screen with permission continues to the storage
                    // permission step for the stored request; without permission the request is
                    // abandoned.
                    if (pendingRequestCode != -1 &&
                            pendingRequestArg != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // With no telephony service the device still counts as a phone; only an explicit
        // PHONE_TYPE_NONE marks it as not one.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    // item is not a live stream and, for ringtones, that the device is a phone; then it hands the
    // item, the playlist folder and the sound type to SetRingtoneService. Each failed check shows
    // its own toast.
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selectedAudioItem = null;
            if (playlist != null) {
                selectedAudioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set on WIFI-only devices.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Only the MEDIA_MOUNTED state counts; read-only and other states do not.
    private static boolean isExternalStorageMounted() {
        boolean state =
                Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        return state;
    }

    // Extra details go in parentheses after the title in album, artist, year order: title "Song",
    // album "A" and year "1999" give "Song (A, 1999)", while artist "B" alone gives "Song (B)". A
    // shareable URL follows after a space; with no title only the URL is used. The result is
    // always wrapped in the listening_to string.
    private String getListeningToText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            // Start with the track title if available
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder builder = new StringBuilder();

                    builder.append(trackTitle);
                    builder.append(" (");
                    if (haveAlbum) {
                        builder.append(album);
                        if (haveArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveArtist) {
                        builder.append(artist);
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(")");

                    trackTitle = builder.toString();
                }

                result = trackTitle;

                /*
                 * Include the URL of a podcast episode.
                 */
                if (audioItem.isUrlShareable()) {
                    if (result.length() > 0)
                        result += " ";
                    result += audioItem.url;
                }
            } else {
                // Just use the URL
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    result = audioItem.url;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Handle clicks on the player controls
     *
     * @param view the view associated with the event
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id; every action needs a connected service or a playlist, and does
        // nothing or shows a toast otherwise.
        if (view == null)
            return;

        Intent service;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the playlist to the service and starts its current index, or
                    // index 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                            playlist!= null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            case R.id.prev:
                // While the service holds our playlist, skipping is sent to the service; otherwise
                // only the playlist's selection moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    Intent action = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent action = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    // Local advance is marked MANUAL as the reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
                }
                break;
        }
    }

    private void showRefreshIcon() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshIcon() {
        // Also clears any deferred request so a later menu build does not show progress.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    // Resets the controls to an idle state unless the service holds our playlist; otherwise it
    // copies duration, position, title and play or pause state from the service, starts the
    // one-second progress loop while playing, and attaches the seek listener.
    private void updatePlayerUi() {
        // Find the seek bar of the player UI.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // The idle state also stops the blink and redraws the rows so no track looks selected.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Clear the list selection.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track the bar is enabled but kept at 0.
        if (!audioService.isTrackLoaded()) {
            // No track selected.
            seekBar.setProgress(0);
        } else {
            // The bar's range is the track duration, so progress values are positions in the same
            // unit the service reports.
            seekBar.setMax(audioService.getDuration());

            /*
             * Only replace the track title if there's no title view yet or no meaningful
             * status text.
             */
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The service's now-playing text is used only when no title was set yet or the
                // current one is the no_track text, so a status or error message is not
                // overwritten.
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
                setTotalTimeText(TimeFormatter.format(duration));
            else
                setTotalTimeText("0:00");

            /*
             * Update the playback progress every second if the service is playing.
             */
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Only user drags seek, and only while the service holds our playlist; the time text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The seek bar's listener is set even after an idle return path is skipped, and play or
        // pause follows the service's state.
        setPlayPauseVisible(audioService.isPlaying());
    }

    // Asks the manager to load Audio459400_playlist.json if it is no older than maxAge
    // milliseconds; the result arrives as a LOADED or NOT_LOADED broadcast.
    private void loadPlaylist(long maxAge) {
        Intent service = new Intent(
                "com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.action.LOAD", null, this,
                Audio459400_PlaylistManager.class);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459400_playlist.json");
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    // The playlist is placed in the manager's static slot before the save intent is sent, since
    // the intent carries only the file name.
    private void savePlaylist() {
        Intent service = new Intent(
                "com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.action.SAVE", null, this,
                Audio459400_PlaylistManager.class);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459400_playlist.json");
        Audio459400_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    /*
     * Hand the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the service the loaded playlist and keeps its current track selected. If the
        // service's playlist differs from ours and is not the same playlist as the loaded one, the
        // service is left unchanged. For example, a service at index 4 playing "b.mp3", with the
        // loaded list holding it at index 2, fails the same-track test at 4 and moves the
        // selection to 2 by item, or by URL when no equal item is found.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's own current index is kept when the loaded playlist holds the
                    // item the service reports as current there. Otherwise the current item is
                    // looked up in the loaded playlist, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                        } else
                            index = -1;
                    }

                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded playlist takes over the service's playback state so the rows show the
                // right state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Check whether the cache service holds an existing file for the given name.
     */
    private static boolean fileExists(Audio459400 activity, String fileName) {
        // A file counts as present only when the cache service is bound and the non-empty name
        // exists in its cache directory.
        return activity.cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(activity.cacheService.getCacheDirectory(), fileName).exists();
    }

    private void setPlayPauseVisible(boolean showPause) {
        // The pause button shows only when asked and the service holds our playlist; otherwise
        // play shows.
        showPause = showPause && isCurrentPlaylistPlaying();

        // Capture the buttons if we haven't done so already.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeat) {
                case OFF:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Recolor.
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Show a toast string
     */
    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is missing, because updatePlayerUi and
        // the receivers decide by it whether to overwrite the title.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /*
     * Stop blinking the current time and leave it visible.
     */
    private void stopBlink() {
        // The time display is made visible again so blinking never leaves it hidden; this needs
        // the view to have been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Applies manager results to this activity: loaded and expanded playlists replace ours, a
    // failed load starts an expansion, and an expansion error hides the refresh progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to a service that has no playlist or has ours.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                // Whether the service should get the new playlist is decided above against the old
                // playlist field, before it is replaced. The stored modes are then applied so the
                // loaded file does not override the user's choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio459400_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing runs before the adapter swap so the service's current track is
                    // marked in the new list when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this playlist restarts the time blink, matching
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built afresh.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to a service that has no playlist or has ours.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio459400_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist was handed back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio459400.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, since valueOf throws on any
                // other string; only an expansion error changes the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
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
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio459400.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // Non-null only while registered; onStart and onStop manage it like the other receivers.
    private AudioCacheServiceReceiver cacheReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state = null;
            String action = intent.getAction();

            // Nothing to update unless the service is playing our playlist.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant, since valueOf
                // throws on other text or null.
                String temp = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(temp);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets position and time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Make the pause button visible
                        setPlayPauseVisible(true);
                        // Stop the current time blinking
                        stopBlink();
                        // Reset the seekbar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Reset the current time
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and time and shows play; a title other than the
                    // no_track text is cleared to an empty string.
                    case Stopped:
                        if (seekBar == null) {
                            // Find the seek bar of the player UI.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        // Make the play button visible
                        setPlayPauseVisible(false);
                        // Stop the current time blinking
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes every control from the service, which also restarts the
                    // progress loop.
                    case Playing:
                        // Refresh the UI
                        updatePlayerUi();
                        // Make the pause button visible
                        setPlayPauseVisible(true);
                        // Stop the current time blinking
                        stopBlink();
                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        // Make the play button visible
                        setPlayPauseVisible(false);
                        // Start the current time blinking
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }
                /*
                 * Refresh the list items.
                 */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so each row's playback state matches the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, defaulting to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text; with a stopped service and a title that
                // is not no_track, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                // A message from the service replaces the title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /*
     * AsyncTask that brings the cache states of the playlist's tracks in line with the
     * cached files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache receiver before execute; the background work reads the activity's
         * playlist and services through it.
         */
        Audio459400 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null)
                    return changed;

                return changed;
            }

            // With caching off, every downloaded file is treated as missing.
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                AudioItem currentTrack;
                // When the service holds another playlist, rows are compared against
                // AudioItem.empty() instead of the service's current item.
                boolean playlistIsLoaded =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                if (playlistIsLoaded)
                    currentTrack = activity.audioService.getCurrentItem();
                else
                    currentTrack = AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    // Don't do anything if the task was cancelled
                    if (isCancelled())
                        break;

                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem == null)
                        continue;

                    boolean sameTrack =
                            audioItem.isSameTrack(currentTrack);

                    String fileName = audioItem.url;
                    // A downloaded flag is cleared when the file is gone; a DOWNLOADED state
                    // without the flag gets the flag when the file exists and falls back to NONE
                    // when it does not.
                    if (activity.cacheService.hasItem(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileName);
                        if (cacheItem.downloaded) {
                            /*
                             * Clear the downloaded flag if the cached file no longer exists.
                             */
                            boolean fileExists = cachingEnabled && fileExists(
                                    activity, cacheItem.fileName);
                            if (!fileExists) {
                                activity.cacheService.setDownloadedFlag(fileName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            /*
                             * If the cached file exists, then mark the item downloaded.
                             * Otherwise, mark it as not cached.
                             */
                            boolean fileExists = cachingEnabled && fileExists(
                                    activity, cacheItem.fileName);
                            if (fileExists)
                                activity.cacheService.setDownloadedFlag(fileName, true);
                            else
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Start queued downloads
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            // With auto-download on, queued downloadable, non-live tracks are
                            // started here.
                            if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
                                activity.cacheService.download(audioItem.url);
                        }
                        /*
                         * If the item is marked playing or streaming but isn't the player's
                         * current track, then mark it STOPPED.
                         */
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A row marked PLAYING or STREAMING that is not the service's current
                            // track of our playlist is marked STOPPED.
                            if (!playlistIsLoaded || !sameTrack) {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // If the item is the player's current track, then mark it playing,
                    // streaming, or paused.
                    if (playlistIsLoaded && sameTrack) {
                         // The current track is marked STREAMING or PLAYING while playing, or
                         // PAUSED while paused; other states leave it unchanged.
                         if (activity.audioService.isPlaying()) {
                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            if (activity.audioService.isStreaming())
                                state = CacheItem.CacheState.STREAMING;
                            activity.cacheService.setItemStatus(fileName, state);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service, only check the cached files of all the tracks.
                int trackCount = activity.playlist.size();
                // Without a service only the file checks run, and no playing state is touched.
                for (int i = 0; i < trackCount; i++) {
                    // Don't do anything if the task was cancelled
                    if (isCancelled())
                        break;

                    // Grab the track at the index of choice.
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem == null)
                        continue;

                    String fileName = audioItem.url;
                    if (activity.cacheService.hasItem(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileName);
                        if (cacheItem.downloaded) {
                            /*
                             * Clear the downloaded flag if the cached file no longer exists.
                             */
                            boolean fileExists = cachingEnabled && fileExists(
                                    activity, cacheItem.fileName);
                            if (!fileExists) {
                                activity.cacheService.setDownloadedFlag(fileName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            /*
                             * If the cached file exists, then mark the item downloaded.
                             * Otherwise, mark it as not cached.
                             */
                            boolean fileExists = cachingEnabled && fileExists(
                                    activity, cacheItem.fileName);
                            if (fileExists)
                                activity.cacheService.setDownloadedFlag(fileName, true);
                            else
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                            changed = true;
                        }
                    }
                }
            }
        // True when any cache entry changed, so onPostExecute knows to redraw.
        return changed;
        }

        @Override
        protected final void onPostExecute(Object objArr) {
            // Runs on the main thread; rows are redrawn only for a completed, uncancelled sync
            // that changed something.
            boolean changed = (Boolean)objArr;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
