/*
 * Shows a list of audio tracks and controls their playback. Playback runs in a bound AudioService,
 * download and cache state comes from a bound AudioCacheService, and the list itself is loaded,
 * expanded and saved by Audio461323_PlaylistManager. Requests go out as service intents, and
 * results come back as local broadcasts that three receivers turn into changes of the shared
 * playlist field and the controls. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds both services and unregisters the receivers, so the callbacks
 * only run between those two calls. Track actions are picked by the menu group id, and
 * ringtone-type actions first pass through the write-settings and storage permission flows.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter. onCreate wires the buttons to this, and bindPlaylistAdapter passes
 * this into the adapter for the other two roles.
 */
@SuppressWarnings("Convert2Diamond")
public class Audio461323 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays set after
     * onStop unbinds, and binding is asynchronous, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in the connection callback. serviceBinding marks a bind call
     * that is still outstanding, so onStart and playTrack do not bind a second time. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in the cache connection callbacks. onStop clears it, and onStart then binds again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private MetadataLoader cacheObserver;
    /**
     * Set to true when the framework asks to retain state across a configuration change, and reset
     * to false in every onPause.
     */
    private boolean retained;
    /**
     * The list shown in the recycler. It is built from resources in onCreate, or replaced by the
     * manager's list on the loaded and expanded broadcasts, or by the service's instance when both
     * hold the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the tracks must go through the playlist manager (load, expand, save). False when
     * onCreate builds the list straight from the resource arrays. It is kept in the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Read again from PodcastPreferences in every onStart, so a changed preference takes effect
     * when the screen returns.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The refresh action found in the options menu, or null when the menu is not built yet or the
     * action was removed. The spinner methods drive its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner then.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only for playlists
     * that the manager expands.
     */
    private boolean refreshNeeded;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready. onCreate
     * resets it to false, and every branch that consumes it clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * The four flags below decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Only sharing is on at start.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Holds the context-menu group (1, 2 or 3) and the track position while a permission dialog or
     * the system settings screen is open. -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;
    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared with
     * the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    // 0xDFFFFFFF until the toolbar theme supplies the real colors
    private int toolbarIconColor = -536870913;
    /**
     * A muted form of the icon color, used for the shuffle and repeat icons when their mode is
     * off.
     */
    private int toolbarTintColor = -536870913;
    /**
     * The background color from the toolbar swatch; onToolbarSwatchReady paints the controls bar
     * with it.
     */
    private int toolbarColor;

    /**
     * Flipped on each blink tick, so the current-time label shows and hides in turn.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The running cache sync, if any. onStop cancels it, and the cache receiver starts a new one
     * only after it has finished.
     */
    private CacheSyncTask loadTask;
    /**
     * The cache file that the cache service is told to select as soon as it connects.
     */
    private static final String CACHE_ID = "audio_cache.dat";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread. Runnables posted to it (dialog changes,
     * toasts) run on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time.
     */
    private int rotation = -1;
    /**
     * The track index from the launching intent, or -1. It is read only on a fresh launch and
     * played by whichever comes first: the service connection, or bindPlaylistAdapter with the
     * service already present. Both then reset it to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils once. It is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * The request code for the system write-settings screen; onActivityResult matches it to resume
     * a pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Callbacks for the playback service binding. They set audioService and bring the screen's
     * list and the service's list in line.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. Because the code after this
            // checks audioService for null, the reference can be empty.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with the service before the
            // playlist is reconciled.
            refreshPlaybackUi();
            // A service already paused on this list makes the current time blink at once, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // When the service already holds a non-empty list with the same identity, the screen
            // adopts the service's instance, so both share the current index and state. When the
            // service has no list or an empty one, it is handed the screen's list. A different
            // non-empty list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover of a list to the service resets startIndex to 0 and clears
                        // the start-pending flag. Other handovers below repeat this pair.
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // The explicit track from the intent wins over pendingAutoPlay, which plays track
                // 0. Each flag is cleared once used, so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are redrawn from the saved preferences, which getCurrent*Mode reads before
            // the playlist or the service.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding. The service reference is kept for row state,
     * downloads and the CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the cache file for this screen first, so the merge on the next line targets
            // it. The merge call names the file "Audio461323_cache.dat".
            cacheService.selectCache(CACHE_ID);
            cacheService.mergeAndDeleteCache("Audio461323_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheObserver is cleared only when the connection is lost.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It starts when
     * playback of this list pauses, and stopTimeBlink and onDestroy stop it. The tick interval
     * belongs to BlinkTimer.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the possible parent screens, from the activity_000_classes string
        // array.
        return getResources ().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs in this order: inflate the control bar, wire the buttons, set up the recycler, restore
     * saved state, choose how the playlist is obtained, load the ad, read the rotation, and apply
     * colors. The playlist choice needs the restored flags, so restoring must come before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = null;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461323_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of being given a
        // new one. If nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are cached in fields. setPlayPauseVisible also fills them
        // lazily, so both places check for null first.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in many other methods, so the layout
        // must contain R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoRequested = false;
        // Restores the state that onSaveInstanceState wrote, key by key. Missing strings come back
        // as null, and the scroll offset comes back as 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRequested;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info lookup was cut off. It counts as a request
            // for track info, so the load below uses an age limit of 0 instead of a day.
            if (pendingItem != null) {
                trackInfoRequested = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461323_PlaylistManager.getCurrentPlaylist();
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored title is shown again at once; setTrackTitle also stores it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        i = getIntent();
        // Extras are read only on a fresh launch. Recreating the screen, for example on rotation,
        // does not start the track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not busy, the resource arrays decide the source. An expandable list
        // asks the manager to load the saved file. Otherwise the list is built here and bound at
        // once.
        if (!Audio461323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461323_track_types, R.array.Audio461323_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit sent with the LOAD action: 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // one day. It becomes 0 while track info is showing or being fetched.
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                if (trackInfoShowing || trackInfoRequested) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Sets the same file name, modes and playlist id as expandPlaylist, so a list
                // built here and one built by the manager carry the class name as their id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio461323/playlist_23";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio461323_track_files, R.array.Audio461323_track_titles, R.array.Audio461323_track_descriptions, R.array.Audio461323_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // The manager is already working, so no second request is sent. On a fresh launch the
            // flags are worked out again; on recreation the restored ones are kept.
            // startRefreshSpinner waits for the menu if it is not built yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461323_track_types, R.array.Audio461323_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461323_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adWrapper);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady calls this again with
        // real colors later.
        applyColors(-1);

    }

    // -1 takes the icon color from the toolbar theme
    private void applyColors(int color) {
        // When the toolbar theme attribute is 0, the icon color keeps its earlier value, which at
        // start is the field's initial 0xDFFFFFFF.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarIconColor = color;
        }

        // The tint starts equal to the icon color and becomes ThemeUtils' muted form of it only
        // when a toolbar theme exists.
        this.toolbarTintColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.toolbarIconColor);
        }

        // The play, pause, prev and next icons and the three text labels take the full icon color.
        // The shuffle and repeat icons below take the muted tint, until updateShuffleIcon or
        // updateRepeatIcon sets them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(this.toolbarIconColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.toolbarIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background, so the bar keeps its color. textColor goes on to
        // applyColors, where -1 also falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Always returns "audio_event", since "Audio" is lower-cased and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service (unless it is bound or a bind is pending), starts and binds the
     * cache service, and registers the four local receivers. Each receiver is registered only
     * while its field is null, and onStop unregisters it and sets the field back to null, so every
     * start adds exactly one registration. It ends with refreshPlaybackUi so the controls are
     * reset before the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Class<?> targetClass = AudioService.class;
            // The START action with player type 0 is the intent bound to; playTrack later binds
            // with its own play intent if needed.
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, targetClass);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache broadcasts: LOADED starts a CacheSyncTask, and DOWNLOADED and DELETED only redraw
        // the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Playback broadcasts for state, now-playing text, position, track changes and errors. The
        // receiver ignores them unless the service is playing this screen's list.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Results of the manager's load, expand and save requests, plus its errors;
        // PlaylistManagerReceiver handles each one.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461323_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int cacheHours = 24;
                long cacheTimeMillis = 1000L * 60L * 60L * cacheHours;
                requestPlaylistLoad(cacheTimeMillis);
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
        // The scroll position and player state are saved on every pause, so restoreListPosition
        // can return to the same row.
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adWrapper);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio461323_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds also when only a bind was requested, because that bind still holds the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;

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

        // These views are looked up again by setTrackTitle and refreshPlaybackUi the next time
        // they are needed.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is carried over a configuration change; onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts an empty template list into the manager's static slot (same file name, modes and id as
     * onCreate) and then sends EXPAND. The intent carries the four resource-array ids, the JSON
     * file name and a save-after flag. The result comes back as PLAYLIST_EXPANDED or an ERROR,
     * which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461323_PlaylistManager.class);

        Playlist.PlaylistExpander templ = new Playlist.PlaylistExpander(this);
        templ.fileName = "Audio461323/playlist_23";
        templ.loadMode = Playlist.LoadMode.AUTOMATIC;
        templ.shuffleMode = getCurrentShuffleMode();
        templ.repeatMode = getCurrentRepeatMode();
        templ.playlistId = getClass().getName();
        Audio461323_PlaylistManager.setCurrentPlaylist(templ.build());

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461323_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461323_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461323_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461323_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461323_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, so scrolling and row
     * views survive a reload. It then restores the saved scroll row and tries a pending auto-play.
     */
    private void bindPlaylistAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461323));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a bound service, the auto-play flags stay set, so onServiceConnected can still
        // play the track.
        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so
        // playback of this same list is not interrupted. Either way the track request is used up.
        // For example, with autoPlayTrack 2 and the service paused on this list, nothing plays and
        // autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, hands the list to the service and sends the play action
     * with the index. If the service is not bound yet, it binds with the same intent. The adapter
     * is used only to check that the position holds a track: with no track, nothing reaches the
     * service, although the index has already moved.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Class<?> targetClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, targetClass);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next refresh look it up again and replace
            // the title.
            titleView = null;

            // Without a connection, the bind callback runs refreshPlaybackUi; with one, it runs
            // here straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named, private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The scroll
     * position goes to getPreferences instead, which is per activity.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = null;
        String key = "com.mivorio.dev704580.app868486.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        prefs = getSharedPreferences(key, mode);
        return prefs;
    }

    /**
     * Applies the mode to the service, then to the list, then to the icon, and stores it; the
     * stored value is what getCurrentRepeatMode reads first. commit writes synchronously. A null
     * or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the screen's list. The service's list gets the new mode too, and it is shuffled
     * separately only when isIdenticalTo reports that it is not the screen's list, so one shared
     * list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceTempl = null;
        if (audioService != null) {
            serviceTempl = audioService.getPlaylist();
        }

        if (serviceTempl != null) {
            serviceTempl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceTempl.isIdenticalTo(playlist)) {
                    serviceTempl.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Once a preferences object exists, getSavedRepeatMode always returns a value (OFF by
     * default). The playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as the repeat mode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored name that matches no constant makes valueOf
            // throw.
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under listIndex, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION comes back when no row is fully visible, for example with an empty list or a
        // row taller than the view; 0 is stored then.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // Along with the scroll row, it stores the list's playback state name and current
                // index under their own keys.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Pins share to the toolbar with its icon, or removes it. The refresh action stays only when
     * refreshNeeded, and it is kept in refreshItem so the spinner methods can expand or collapse
     * it. A spinner asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry in the shuffle and repeat submenus that matches the current modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem entry = null;
        SubMenu subMenu = null;

        entry = menu.findItem(R.id.shuffle_mode);
        if (entry != null) {
            subMenu = entry.getSubMenu();
            if (subMenu != null) {
                int entryId = getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                entry = subMenu.findItem(entryId);
                if (entry != null) {
                    entry.setChecked(true);
                }
            }
        }

        entry = menu.findItem(R.id.repeat_mode);
        if (entry != null) {
            subMenu = entry.getSubMenu();
            if (subMenu != null) {
                int entryId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        entryId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        entryId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        entryId = R.id.repeat_mode_off;
                        break;
                }
                entry = subMenu.findItem(entryId);
                if (entry != null) {
                    entry.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            // Stores the scroll row first, so the list returns there after the expanded list is
            // bound.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            // With a loaded track, the text is the listening_to string around the service's
            // now-playing text (skipped when it equals no_track), followed by the item's URL when
            // it may be shared. Otherwise buildShareText describes the list's current item. Empty
            // text falls back to the listening_to string around the app name.
            case R.id.share: {
                String songInfo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        songInfo = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isUrlShareable()) {
                        if (songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += audio.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songInfo = buildShareText(playlist.getCurrentItem());
                }
                if (songInfo.length() == 0) {
                    String appName = AppUtils.getAppName(this, accentColor);
                    songInfo = getString(R.string.listening_to, appName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
                startActivity(intent);
                handled = true;
            } break;
            case R.id.stop: {
                // The stop action is sent only while a service reference exists; the item counts
                // as handled either way.
                if (audioService != null) {
                    Class<?> targetClass = audioService.getClass();
                    intent = new Intent(audioService.getStopAction(), null, this, targetClass);
                    startService(intent);
                }
                handled = true;
            } break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both objects exist and the service holds a list with the same identity,
     * checked by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a position outside the list.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone radio; hasPhoneService is also
        // checked again in setAsSound.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without a bound cache service the state counts as NONE, so the download and
            // download-and-play entries are offered.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item ids are track positions (onCreateItemContextMenu passes position as the item id), so
        // -1 means the entry is not a track.
        if (id == -1) {
            // Entries without a track position go to the base class.
            return super.onContextItemSelected(item);
        }
        // The group id picks the action, and id is the track position it acts on. Every group
        // handled here returns true, even when its guard does nothing.
        switch (item.getGroupId()) {
            // Groups 1 to 3 need system write-settings access first (needed only from Android
            // 6.0). Without it, requestWriteSettings opens the settings screen and
            // onActivityResult resumes. With it, checkPermissionThenSet checks storage permission
            // and then sets the sound.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(item.getGroupId(), id);
                    } else {
                        requestWriteSettings(item.getGroupId(), id);
                    }
                }
            } break;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(item.getGroupId(), id);
                    } else {
                        requestWriteSettings(item.getGroupId(), id);
                    }
                }
            } break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(item.getGroupId(), id);
                    } else {
                        requestWriteSettings(item.getGroupId(), id);
                    }
                }
            } break;
            // Shares one track; the fallback text with the app name is used when buildShareText
            // returns an empty string.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null) {
                            String shareText = buildShareText(audio);
                            if (shareText.length() == 0) {
                                String appName = AppUtils.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;
            // Only stores the item and opens the loading dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(id);
                    if (item6 != null) {
                        pendingItem = item6;
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
            } break;
            // Downloads a track and then plays it. The play intent for AudioService carries the
            // track index, player type, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the playlist file. With a bound cache service the wrapped
            // intent goes to enqueueDownload; otherwise it travels with a DOWNLOAD start intent.
            // Live streams are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.streamType.isLive()) {
                            // Two separate request codes from RequestCodes.next() keep the two
                            // service PendingIntents distinct. PendingIntents to the same
                            // component with the same request code would be treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist cacheTemplate = playlist;
                            String cacheTitle = item2.title;
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", id);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (cacheTemplate != null) {
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", cacheTemplate.id);
                            }
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461323_PlaylistManager.getActionPrefix());
                            if (cacheTitle != null && !cacheTitle.isEmpty()) {
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", cacheTitle);
                            }
                            Intent loadIntent = Audio461323_PlaylistManager.createLoadIntent(this, "Audio461323_playlist.json");
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item2.url, false, true, intent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
                                    startIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", intent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } break;
            // Downloads without playing, directly through the bound service or with a DOWNLOAD
            // intent whose AUTOPLAY is false.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
                                startIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
            } break;
            // Canceling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
            } break;
            case 14: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            case 15: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            // Pauses only when this row is the service's current track in the same list; any other
            // row does nothing.
            case 16: {
                boolean isCurrentPlaylist = true && (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Class<?> targetClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, targetClass);
                    startService(intent);
                }
            } break;
            // Stops under the same rule as the pause group: only the service's current track in
            // this list.
            case 17: {
                boolean isCurrentPlaylist = true && (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Class<?> targetClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, targetClass);
                    startService(intent);
                }
            } break;
            // Resets the track's progress. The playing track also seeks to 0; another track only
            // has its stored progress set to 0, which needs the cache service. The rows are
            // redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean started = false;
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        started = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(id), 0);
                        started = true;
                    }

                    if (started) {
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the downloaded file, through the bound service or with a DELETE start
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.url);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
                            startService(startIntent);
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // menu group 1 = ringtone, 2 = notification, 3 = alarm; SetRingtoneService uses 1, 2 and 4
    private void checkPermissionThenSet(int audioMode, final int item) {
        // The menu group doubles as the permission request code, so onRequestPermissionsResult
        // maps 1, 2 and 3 back to the sound type. When the system wants a rationale, a confirm
        // dialog comes first; declining or canceling it clears the pending pair. With permission
        // already granted, group 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4.
        pendingPermissionCode = audioMode;
        pendingPermissionItem = item;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String[] permissions = new String[] { permission };
                ActivityCompat.requestPermissions(this, permissions, audioMode);
            } else {
                final String myPermission = permission;
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[] { myPermission };
                                // Reads the field, not audioMode, so the request code is the one
                                // still pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audio461323.this, permissions, pendingPermissionCode);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                            } break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
        } else {
            switch (audioMode) {
                case 1: {
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                } break;
            }
            // The pending pair is cleared once the sound request is sent, so a later settings
            // result does not repeat it.
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a dismissal
     * by back or by tapping outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package, whose result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel clears the pair.
     */
    private void requestWriteSettings(int audioMode, final int item) {
        pendingPermissionCode = audioMode;
        pendingPermissionItem = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    } break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Compared with an item URL by isNewStatus, and saved and restored with the instance state.
     */
    private volatile String lastHtml;
    private MetadataTask infoTask;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;
    /**
     * The text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog
     * reads them, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem pendingItem;

    /**
     * Runs when a metadata task finishes. It clears the task and the pending item at once, and
     * then the dialog work runs on the handler. There it dismisses the loading dialog, builds the
     * dialog text from the item and the metadata, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    // A null result, or the empty() object compared by reference, shows only the
                    // item title and no stream block.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String LINESEPARATOR = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A live song title is added under the item title after two line
                            // breaks, for example the item title, a blank line, then the song.
                            trackInfoTitle = item.title + LINESEPARATOR + LINESEPARATOR + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The stream block is five lines:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        String onlineText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = onlineText + LINESEPARATOR + currentLine + LINESEPARATOR + peakLine + LINESEPARATOR + maxLine + LINESEPARATOR + bitrateLine;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Audio461323.this.isNewStatus(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastHtml.
     */
    private boolean isNewStatus(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case LOADING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            } break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog view is laid
                                // out with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
            } break;
            // The item picks the lookup. A live stream uses ShoutcastMetadataTask when isNewStatus
            // passes and otherwise shows empty info at once. An asset is opened from the APK
            // assets, and anything else uses RemoteMetadataTask. The non-live listener ignores the
            // metadata and passes null, so those tracks show their title and description only.
            case LOADING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        if (isNewStatus(item.url)) {
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.url;
                                // The playlist folder is put in front of the asset name. For
                                // example, folder "music" and url "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    assetPath = dir + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and the pending item
                                // are dropped and a toast names the track.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio461323.this, getString(R.string.unable_to_get_info_local_file, item.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio461323.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                        checkPermissionThenSet(pendingPermissionCode, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionItem = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The file is looked up by name inside the cache service's directory. A null or empty name, or
     * no bound service, gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Checks each cache entry of the list against the files on disk and the current playback. It
     * returns a Boolean that says whether any entry changed, and onPostExecute then redraws the
     * rows. The activity field must be set before execute. The loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio461323 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean result = false;
            // Works only while both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentTemplate = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, currentItem is AudioItem.empty(),
                    // and because currentTemplate is false the status block at the end of the loop
                    // is skipped anyway.
                    AudioItem currentItem = currentTemplate ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.url;
                        boolean current = item.isSameTrack(currentItem);
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cache = activity.cacheService.getItem(path);
                            // An entry marked downloaded loses the flag when caching is off or its
                            // file is gone. An entry in state DOWNLOADED without the flag gets the
                            // flag when its file exists, or goes back to NONE.
                            if (cache.downloaded) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(cache.fileName))) {
                                    activity.cacheService.setDownloadedFlag(path, false);
                                    result = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    activity.cacheService.setDownloadedFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // cacheState comes from the entry read before the updates above. An
                            // item just reset to NONE therefore still acts on its earlier state in
                            // this step.
                            CacheItem.CacheState cacheState = cache.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track in this list becomes STOPPED.
                                if (!currentTemplate || !current) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and no change when the service is in
                        // any other state.
                        if (currentTemplate && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked, by the
                    // same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.url;
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cache = activity.cacheService.getItem(path);
                            if (cache.downloaded) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloadedFlag(path, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    activity.cacheService.setDownloadedFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object data) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            Boolean result = (Boolean) data;
            if (!isCancelled() && result) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter<?> adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the list with the manager's, keep
     * the current modes, bring the service's index and state in, rebind the adapter and, when the
     * service held this same list, give it the new one. LOADED also saves the list back and
     * refreshes the playback controls. NOT_LOADED starts an expansion. An ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced. No service gives false; a service with
                // no list leaves it true; a service with a different list gives false. The service
                // handover below therefore never runs with a null service.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                // The modes are read before playlist is replaced, so the stored preference, or
                // else the old list, decides them and not the loaded file.
                Playlist.RepeatMode rm = getCurrentRepeatMode();
                Playlist.ShuffleMode sm = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audio461323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    mergePlaylistFromService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // The loaded list, now carrying the current modes and service state, is
                    // written back through the manager.
                    requestPlaylistSave();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the list is built by the manager's
                // EXPAND action.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode rm = getCurrentRepeatMode();
                Playlist.ShuffleMode sm = getCurrentShuffleMode();

                Playlist expandedPlaylist = Audio461323_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    mergePlaylistFromService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no list to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            // A LOADED broadcast while a sync is still pending or running starts no second task;
            // the rows are redrawn below for every action.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                loadTask = new CacheSyncTask();
                loadTask.activity = Audio461323.this;
                loadTask.execute();
            }
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Before the options menu exists, only refreshPending is set, and onCreateOptionsMenu starts
     * the spinner later. With the menu, the refresh action view is expanded.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Everything depends on finding the seek bar. While the service plays this list, the bar is
     * enabled and set to the duration and position, and the title is replaced only when no title
     * view or status text exists or the status is no_track. A position or duration of -1 shows
     * "0:00". Otherwise the bar, the times and the buttons are reset, the title becomes no_track,
     * the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingHere = (audioService != null) && isPlayingThisPlaylist();
            if (isPlayingHere) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again every 1000 ms for as long as the
                        // service reports it is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves by the user seek, and only while this list is playing. The
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the named JSON file with the given age limit; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.action.LOAD", null, this, Audio461323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461323_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list is put into the manager's static slot
     * before the SAVE action is sent.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461323.PlaylistManager.action.SAVE", null, this, Audio461323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461323_playlist.json");
        Audio461323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mirrors the service's broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this screen's list, so a list played from elsewhere never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingHere = (audioService != null) && isPlayingThisPlaylist();

            if (!isPlayingHere) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and the time, shows the play button and stops the
                    // blink. A real title is cleared to "", while no_track is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    // Preparing already shows the pause button and the new now-playing text, with
                    // the position at 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    case Playing: {
                        // refreshPlaybackUi reloads the duration and position and restarts the
                        // one-second polling.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                    } break;
                    // Paused shows the play button and makes the current time blink until the next
                    // state change.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    } break;
                }

                // Each state change redraws the rows, because a row can show the playing or paused
                // state of its track.
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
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
                // This local statusText hides the field; the field is reached through
                // Audio461323.this. An empty text shows no_track. While the service is stopped, a
                // real title already on screen is cleared to "" instead of taking the new text.
                String statusText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                String text = "";
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio461323.this.statusText != null && !Audio461323.this.statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        } else {
                            text = statusText;
                        }
                    } else {
                        text = statusText;
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with the service's message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Brings the service's current index and state into templ before templ is handed to the
     * service. When the service's list differs from the screen's list and has another identity, it
     * returns early, so the service keeps its own list. A service with no list still receives
     * templ.
     */
    private void mergePlaylistFromService(Playlist templ) {
        if (audioService != null && templ != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(templ)) {
                        return;
                    }

                    // The service's own index is kept only if templ's item at that index is the
                    // one it is playing. Otherwise the playing item is searched for in templ,
                    // first by item and then by uri. For example, if the service plays index 3 and
                    // the reloaded list gained one row at the top, the same track is found at 4.
                    int replacementIndex = servicePlaylist.getCurrentIndex();
                    // -1 means the service had no current index, so the item search below runs.
                    if (replacementIndex == -1 || !AudioItem.areSameTrack(templ.getItem(replacementIndex), audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            replacementIndex = templ.indexOf(audio);
                            if (replacementIndex == -1) {
                                replacementIndex = templ.indexOfUrl(audio.url);
                            }
                        } else {
                            replacementIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of templ, leaves templ's current index
                    // unchanged.
                    if (templ.isValidIndex(replacementIndex)) {
                        templ.setCurrentIndex(replacementIndex);
                    }
                }

                // The service's playback state is copied, so rows drawn from templ show what the
                // service is doing.
                templ.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(templ);
            audioService.startIndex = 0;
        }
    }

    /**
     * Polls the service once a second and copies the position into the bar and the time label. It
     * stops posting itself when playback stops or the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // SeekBar clamps a negative progress to its minimum, so -1 moves the bar to 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(final int selected, final int ringtoneType) {

        // The checks run in order: storage mounted, list present, valid position, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast naming the sound
        // type and returns. Only then is SetRingtoneService started with the item, the list's
        // folder and the type.
        if (!isStorageMounted()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants;
            // every caller passes one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audio;
        if (playlist.isValidIndex(selected)) {
            audio = playlist.getItem(selected);
        } else {
            audio = null;
        }
        if (audio == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audio.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audio);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Returns true when no telephony service exists, and false only when the manager reports
     * PHONE_TYPE_NONE, as on devices without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Maps each RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that exist, followed by a space and
     * the URL when the item may be shared. For example, title "Song", artist "A", no album and
     * year "2001" give "Song (A, 2001)". Without a title the URL alone is used. The result always
     * goes through the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtist = (artist != null && artist.length() > 0);
                boolean isAlbum = (album != null && album.length() > 0);
                boolean isYear = (year != null && year.length() > 0);
                if (isArtist || isAlbum || isYear) {
                    title += " (";
                    if (isArtist) {
                        title += artist;
                        if (isAlbum) {
                            title += ", " + album;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isAlbum) {
                        title += album;
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Class<?> targetClass = audioService.getClass();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, targetClass);
                    // The list's current index is sent as it is, which can be -1 when no track is
                    // selected yet.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Class<?> targetClass = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, targetClass);
                    startService(stopIntent);
                }
            } break;
            case R.id.pause: {
                if (audioService != null) {
                    Class<?> targetClass = audioService.getClass();
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, targetClass);
                    startService(pauseIntent);
                }
            } break;
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Class<?> targetClass = audioService.getClass();
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, targetClass);
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Class<?> targetClass = audioService.getClass();
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, targetClass);
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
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
            } break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * visible means playing. The pause button shows only when the service also plays this list,
     * and the play button shows otherwise, so exactly one of the two is visible when both exist.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean isPlayingHere = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the full icon color. Every other mode resets
     * the drawable and uses the muted tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in the full icon
     * color, and OFF and other modes use the muted tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is created on the first call and reused, so a new text replaces the shown one;
     * null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The label is looked up once and cached; if it is not found, the call does nothing.
     */
    private void setTotalTime(String timeAsString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeAsString);
        }
    }

    private void setCurrentTime(String timeAsString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeAsString);
        }
    }

    /**
     * The text is recorded even when no title view is found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Leaves the label visible after stopping the timer, so it is not stuck hidden halfway through
     * a blink. Nothing happens until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
