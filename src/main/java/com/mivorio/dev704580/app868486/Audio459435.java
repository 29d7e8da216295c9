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
import android.content.res.Resources;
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
 * The activity listens for its own control buttons and for row clicks and row context menus coming
 * from PlaylistAdapter, so every user action on the screen is routed back into methods of this
 * class.
 */
public class Audio459435 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance and is only consulted through isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it from AppUtils, and the
     * share fallbacks pass it to AppUtils.getAppName.
     */
    int appAccentColor = -1;
    /**
     * Holds the last swatch from onToolbarSwatchReady, which paints the music control bar
     * background with it.
     */
    private int swatchColor;
    /**
     * Holds the text last passed to setTrackTitle. It is kept in the saved state, and several
     * paths compare it with the no_track string to decide whether the title needs replacing or
     * clearing.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only one CacheSyncTask is kept. AudioCacheServiceReceiver starts a new one only when this is
     * null or finished, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask loadTask;
    /**
     * These hold the ringtone action (1 ringtone, 2 notification, 3 alarm) and the track position
     * that wait on a permission answer, with -1 meaning nothing is pending. Every permission path
     * resets both when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * This start value stays in use until applyToolbarColors replaces it from the theme or the
     * swatch body colour. secondaryColor starts equal and is recomputed at the same time.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Both together keep onStart from binding twice and let onStop unbind
     * even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The first three flags gate the ringtone, notification and alarm context entries and their
     * handlers, and all three start false. Sharing starts enabled, both in the row menu and in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The blinker flips this on each tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * The handler is created while the activity is constructed, so posts to it run on that thread.
     * Metadata callbacks use it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set once in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
    // Param vars
    private int autoPlayTrack = -1;
    /**
     * Both are created in onCreate. saveListState and restoreListScroll read the layout manager to
     * keep the scroll position across visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Dialog vars
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose metadata the progress dialog (id 3) is fetching. It is parcelled into
     * the saved state so a recreated activity can restart the fetch, and it is cleared as soon as
     * a result or a failure arrives.
     */
    AudioItem pendingItem;
    /**
     * Holds the running metadata task. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, so a late result finds no pending request.
     */
    MetadataTask pendingTask;
    /**
     * Restored from the saved state and compared by isNewBadHtml. A live stream whose URL equals
     * this value skips the stream metadata request and shows only the item's own details.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager instead of being built in place. It gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once a playlist and a connected service are both
     * present. onCreate sets it to false, and each consumer resets it after use.
     */
    private boolean startFromBeginning;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configurationRetained;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item. The refresh animation methods
     * only expand or collapse it when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it later. It is also carried across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onSaveInstanceState reads it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Holds the list shown on screen. It can be replaced by the service's instance when both
     * describe the same playlist, or by the manager's freshly loaded list, and the adapter is
     * re-pointed whenever that happens.
     */
    private Playlist playlist;
    private MetadataLoader pendingLoader;
    /**
     * These views are looked up lazily and cached. onStop and playTrack null some of them so the
     * next update finds them again after the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Comes from the binder in onServiceConnected and stays null until then. It is set back to
     * null in onDestroy, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Connects to AudioService. On connection it refreshes the player view, reconciles the
     * activity's playlist with the one the service holds, and then runs any pending auto-play
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceReference. The null checks
            // that follow cover the case where that yields nothing.
            Audio459435.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio459435.this.serviceBound = true;
            Audio459435.this.updatePlayerView();
            // A paused track of this playlist starts the elapsed-time blink straight away, because
            // no STATE_CHANGED broadcast arrives for a state that already held before binding.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState currentState = audioService.getPlaybackState();
                if (currentState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Check whether the playlist managed by the AudioService is
            // the same as the global playlist
            if (playlist != null && audioService != null) {
                // If the service already plays an equivalent playlist, the activity adopts the
                // service's object so the current track and position are kept. If the service
                // holds no list or an empty one, the activity's list is handed to it instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The Service playlist is not empty
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of this playlist so that any
                        // currently running track stays in place.
                        playlist = servicePlaylist;
                        // Every place that hands the service a playlist resets startIndex and the
                        // start-pending flag in this same way.
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet when the playlist is still being loaded.
                        // In that case bindPlaylistAdapter picks up the adopted list later.
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else {
                    // The audio service playlist is null or empty. Send the current playlist
                    // to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // An explicit auto-play index wins over startFromBeginning, and both are cleared
                // so the request runs once. For example, autoPlayTrack 2 plays index 2 and leaves
                // startFromBeginning false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else {
                    if (startFromBeginning) {
                        playTrack(0);
                        startFromBeginning = false;
                    }
                }
            }
            // Refreshes the icons now that a service is available as a fallback source for the
            // modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so later
            // calls may still reach a service that has disconnected.
            Audio459435.this.serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each tick toggles the elapsed-time view between visible and invisible. Pausing starts the
     * blinker, and stopBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Connects to AudioCacheService. On connection it selects the shared cache file and then
     * passes the activity-specific cache file to mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio459435.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio459435_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the pending loader together with the binding.
            pendingLoader = null;
        }
    };
    /**
     * Polls the service position once a second and mirrors it in the seek bar and elapsed time. It
     * posts itself again only while the service reports playing, so it stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // -1 means the service has no position. The seek bar still receives -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The shared checker is asked with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459435_activity_title);
    }

    /**
     * Marks this screen as a list screen rather than a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This override has no body and no super call, so nothing from the base class runs when the
     * user leaves with the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Chooses audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same manager instance registers and unregisters every receiver in onStart and
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title before any subclass content is created
        setToolbarTitle(R.string.Audio459435_activity_title);

        // Configure the music control toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID as the stub's inflated id, the inflated controls keep
        // the id from their own layout. onToolbarSwatchReady looks the bar up by
        // R.id.music_controls afterwards.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the stub if nothing was inflated
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility. The other buttons only need this activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio459435.this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve the stored theme index
        if (appAccentColor == -1)
            appAccentColor = AppUtils.getAccentColor(this);

        // Becomes true when a metadata request was interrupted by recreation, so the playlist must
        // be loaded with a zero maximum age.
        boolean retainedGetMetadata = false;

        // A saved state means recreation. The track-info texts, the last status line and the
        // refresh flags are restored so the dialogs and menu look as they did before.
        if (savedInstanceState != null) {
            // Found state data, restore view state data if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainedGetMetadata = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459435_PlaylistManager.getLoadedPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view, because it would otherwise show
            // the layout's default text.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track number in the parameters and save it for view intialization
        Intent intent = this.getIntent();
        // Auto-play is taken only on a fresh start, so rotating the screen does not restart the
        // requested track. The boolean extra is read but not stored.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Main playlist construction logic. Either the playlist is expandable
        // and gets loaded or expanded by the playlist manager, or it is built
        // here from the static resource data.
        startFromBeginning = false;
        // When the manager is neither loading nor expanding, this activity decides how to build
        // the list. When the manager is busy, its broadcast will deliver the list instead.
        if (!Audio459435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio459435_track_types,
                    R.array.Audio459435_track_files);
            if (playlistExpandable) {
                // A visible track-info dialog or an interrupted metadata request asks for the
                // saved list with a maximum age of 0. Otherwise a list up to 86400000 ms old is
                // accepted. The loaded list arrives later through PLAYLIST_LOADED.
                if (showingTrackInfo || retainedGetMetadata)
                    loadPlaylist(0);
                else
                    loadPlaylist(86400000);
                // Keeps the refresh menu item, which only makes sense for a list the manager can
                // expand again.
                refreshPending = true;
            }
            else {
                // Build the Playlist object from the static resource data.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio459435/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio459435_track_files,
                        R.array.Audio459435_track_titles,
                        R.array.Audio459435_track_descriptions,
                        R.array.Audio459435_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                resourceExpander.shuffleMode = shuffle;
                Playlist.RepeatMode repeat = getRepeatMode();
                resourceExpander.repeatMode = repeat;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability here. After recreation the restored
            // flags already hold the right values.
            if (savedInstanceState == null) {
                // The playlist manager is still busy. Make sure we set the
                // refresh action spinner.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio459435_track_types,
                        R.array.Audio459435_track_files);
                refreshPending = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, which is deferred if the menu
            // does not exist yet.
            if (Audio459435_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // Set player hardware controls
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad at the bottom of the activity.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Save the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Apply the default control colors
        applyToolbarColors(-1);
    }

    /**
     * Picks the accent colour from the argument or, for -1, from the theme's control colour, then
     * derives the secondary colour. The accent is applied to play, pause, previous, next and the
     * text views, and the secondary colour to the shuffle and repeat indicators. With -1 and no
     * toolbar_theme attribute, accentColor keeps its previous value and the secondary colour
     * equals it.
     */
    private void applyToolbarColors(int color) {
        // The accent color goes to the play / pause / previous / next buttons,
        // the track title and the elapsed and total time. The shuffle and
        // repeat indicators use the secondary color.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
        } else {
            accentColor = color;
        }

        // Secondary color
        secondaryColor = accentColor;
        // The secondary colour starts as a copy of the accent and is replaced by a muted variant
        // only when the toolbar theme resolves. Without a theme, both indicators use the accent
        // colour.
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);

        // This applies to the media control buttons embedded in the layout
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the filter
        // colour.
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(accentColor);
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged, but the body colour is still
     * applied, and a body of -1 falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int body) {
        // Configure controls using the body color.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout llControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (llControlBar != null)
                llControlBar.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(body);
    }

    /**
     * Builds the event name from a fixed type name. "Audio" lower-cased gives "audio", so the
     * result is "audio_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        String typeName = "Audio".toLowerCase();
        sb.append(typeName).append("_event");
        return sb.toString();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the most recently used player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The player type passed to the service is the constant 0, not the playerType value
            // just read.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver listens for LOADED, DOWNLOADED and DELETED. A LOADED broadcast also
        // starts the file-state reconciliation.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // These five service broadcasts drive the title, buttons, seek bar and blink state. Each
        // one is ignored while the service plays another playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register for the playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date with whatever is known now. Before the service connects,
        // this shows the no-track state, and onServiceConnected calls it again.
        updatePlayerView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio459435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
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
        saveListState();
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable) {
            if (!Audio459435_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        // Cancelling with interrupt stops the reconciliation loop between items. Its cancelled
        // check also keeps onPostExecute from redrawing.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds when connected or when a bind was requested, and resets bindRequested so the
        // next onStart binds again.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is unbound on every stop, and cacheBound is cleared here without
        // waiting for onServiceDisconnected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views forces updatePlayerView and setTrackTitle to look them up
        // again on the next start.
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
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a list built from only the file name, modes and id, plus the four resource
     * array ids in the intent. The manager fills the list in and saves it, and the result arrives
     * as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {

        // Ask the playlist manager service to expand the playlist on its own thread
        // to avoid blocking this thread.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459435_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459435/playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio459435_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio459435_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio459435_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio459435_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio459435_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459435_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * saved scroll. A pending auto-play or start-from-beginning request runs only when the service
     * is stopped, or paused on a different playlist. For example, with the service paused on this
     * same list and autoPlayTrack 3, nothing plays and autoPlayTrack is reset to -1.
     */
    private void bindPlaylistAdapter() {

        // Create the adapter connecting the playlist to the RecyclerView
        if (recyclerView == null)
            return;

        // Without a service or a playlist the request is kept, and onServiceConnected consumes it
        // later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio459435));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        // Play the requested track, or the first one
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            startFromBeginning = false;
        } else if (startFromBeginning) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
            startFromBeginning = false;
        }
    }

    /**
     * This is where the Activity takes over control and starts playing a track.
     *
     * @param pos
     **/
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0)
            return;
        playTrack(pos);
        {
            String eventName = Audio459435.getEventName();
            if (eventName != null && eventName.length() > 0) {
                String screen = this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Marks the track as current in the activity's playlist before anything else, so the list
     * highlights it even if playback cannot start. Playback starts only when the adapter has an
     * item at that index and a service reference exists.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item == null || audioService == null)
            return;
        // The service gets the activity's playlist first, so TRACK_INDEX refers to this list's
        // order.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartPending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Nulling the cached title view makes the next setTrackTitle look it up again.
        this.trackTitleView = null;
        // When the service is not bound yet, the play intent also serves as the bind intent, so
        // the view updates once onServiceConnected arrives.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerView();
        }
    }

    /**
     * Shuffle and repeat modes live in this private preferences file, which is separate from the
     * activity preferences that hold the list scroll.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, refreshes the icon and
     * stores the mode name. commit writes synchronously, so the next getRepeatMode reads the new
     * value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on both playlists and reshuffles them when switching to SHUFFLE. The service's
     * list is reshuffled only when isIdenticalTo says it is not the activity's own list, so one
     * shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean otherInstance = playlist != null ? !audioServicePlaylist.isIdenticalTo(playlist) : true;
                if (otherInstance)
                    audioServicePlaylist.shuffle();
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
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The stored preference is the first source. The playlist, then the service, then OFF act only
     * as fallbacks when no stored value is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The lookup follows the same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF's name. Enum.valueOf throws IllegalArgumentException for a stored
     * name that matches no constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Reads the position saved by saveListState from this activity's own preferences, defaulting
     * to the top row (0).
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current track index.
     */
    private void saveListState() {
        // Save the index of the first completely visible item
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstCompletelyVisible != -1 ? firstCompletelyVisible : 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Keeping the item reference is what lets startRefreshAnimation expand it later.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(shuffleItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, and only ONE_TRACK and ALL_TRACKS change the entry to check.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatSubmenu.findItem(repeatItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so bindPlaylistAdapter can scroll
                // back to it once the expanded list arrives.
                saveListState();
                expandPlaylist();
                {
                    String eventName = getEventName();
                    if (eventName != null && eventName.length() > 0) {
                        String screen = getActivityTitleForAnalytics();

                    }
                }
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist, and without one the item falls through to the
                // base class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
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
            // Builds the share text from the service's current track when one is loaded, otherwise
            // from the playlist's current item. For example, now-playing "Song" with a shareable
            // URL gives listening_to("Song") followed by a space and the URL. An empty result
            // falls back to listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                boolean ready = audioService != null ? audioService.isTrackLoaded() : false;
                if (ready) {
                    // Player is ready to play something
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isRemote = currentItem != null ? currentItem.isUrlShareable() : false;
                    if (isRemote) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        String uri = currentItem.url;
                        shareText += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the playlist's current track
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            // The menu entry only shows a toast and does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                // Stop is sent to whichever playlist the service holds, not just this one.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            default:
                handled = false;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Compares by isSamePlaylist, so a reloaded copy of this playlist still counts as the one the
     * service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if (same)
                isPlaying = true;
        }
        return isPlaying;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int group = 6;
                int pushToFront = 0;
                menu.add(group, pos, pushToFront, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, while notification and alarm sounds do
            // not.
            if (ringtoneEnabled && this.isPhoneDevice())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                // Without a bound cache service the state counts as NONE, so the item offers
                // download and download-and-play.
                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                // A cached file offers only delete (19). A queued or downloading one offers only
                // cancel (13). Any other state offers both download entries (11 and 12).
                if (cacheService != null && cacheService.isCached(item.url))
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, pos, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 1: {
                // Set as ringtone
                if (ringtoneEnabled) {
                    // Settings write access is checked first. With it, the storage permission step
                    // runs at once. Without it, the user is asked and the action resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                        ensureWritePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        ensureWritePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        ensureWritePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            }
            // Shares the chosen row's text even when it is not the track playing, and toasts when
            // the playlist or item is missing.
            case 4: {
                // Share or recommend this item
                if (!shareEnabled)
                    break;
                Intent intent = null;
                if (!(playlist == null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (!(selectedItem == null)) {
                        String shareTextTemplate = buildShareText(selectedItem);
                        if (shareTextTemplate.length() == 0)
                            shareTextTemplate = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                        String shareText = shareTextTemplate;
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            // Stores the item and opens the progress dialog. onPrepareDialog for id 3 starts the
            // actual metadata request.
            case 6: {
                // Get track information
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent, so the cache
            // service can start playback once the download finishes. The intent carries the
            // playlist id, the manager prefix and a second PendingIntent that lets the player
            // reload the saved playlist.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.streamType.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String playText = selectedItem.title;
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459435_PlaylistManager.getActionPrefix());
                            if (playText != null && !playText.isEmpty())
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", playText);

                            // Intent that lets the audio service reload the playlist
                            Intent loadIntent = Audio459435_PlaylistManager.createLoadIntent(this, "Audio459435_playlist.json");
                            // Each PendingIntent gets its own RequestCodes.next() value. Android
                            // ignores extras when matching PendingIntents, so a reused code on an
                            // equal intent with flags 0 would return an older one with stale
                            // extras.
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pending != null) {
                                {
                                    // Through a bound cache service the download is queued
                                    // directly. Otherwise the service is started with a DOWNLOAD
                                    // intent carrying the URL and the autoplay PendingIntent.
                                    if (cacheService != null)
                                        cacheService.enqueueDownload(selectedItem.url, false, true, pending);
                                    else {
                                        // The cache service is not bound; start it with a download request
                                        Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pending);
                                        startService(serviceIntent);
                                    }
                                    String eventName = getEventName();
                                    if (eventName != null && eventName.length() > 0) {
                                        String screen = this.getActivityTitleForAnalytics();

                                    }
                                }
                            } else {
                                Toast.makeText(Audio459435.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Plain download uses the same bound-or-start pattern as case 11, but with autoplay
            // false and no play intent.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.streamType.isLive()) {

                            if (cacheService != null)
                                cacheService.download(selectedItem.url);
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service, and nothing happens without one.
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14: {
                // Play
                playTrack(position);
                {
                    String eventName = Audio459435.getEventName();
                    if (eventName != null && eventName.length() > 0) {
                        String screen = this.getActivityTitleForAnalytics();

                    }
                }
                break;
            }
            case 15: {
                playTrack(position);
                {
                    String eventName = Audio459435.getEventName();
                    if (eventName != null && eventName.length() > 0) {
                        String screen = this.getActivityTitleForAnalytics();

                    }
                }
                break;
            }
            // Pause is sent only when the row is the current track of the playlist the service is
            // playing, so a command cannot land on another list's track.
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // The track must be the current one of the playlist the service is playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    // The track must be the current one of the playlist the service is playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // For the service's current track, this seeks to 0 and also clears the cached
            // progress. For any other row, only the cached progress is cleared. The rows are
            // redrawn only when something changed.
            case 18: {
                // Reset position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String trackURI = playlist.getUrl(position);
                            cacheService.setProgress(trackURI, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        String trackURI = playlist.getUrl(position);
                        cacheService.setProgress(trackURI, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound service, or by starting the service
            // with a DELETE intent.
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {

                        if (cacheService != null)
                            cacheService.deleteCachedFile(selectedItem.url);
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Stores the pending action, then either runs it now when storage permission is held or asks
     * for the permission. The action id doubles as the permission request code, so
     * onRequestPermissionsResult knows which ringtone type to set.
     */
    private void ensureWritePermission(int actionId, int position) {
        // Setting a ringtone needs permission to write to the external storage.
        this.pendingRequestCode = actionId;
        this.pendingRequestArg = position;
        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request is sent only after the user confirms.
            // Declining or cancelling clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio459435.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Request that the permission be granted
                ActivityCompat.requestPermissions(
                        Audio459435.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
            return;
        }
        // We already have write external storage permission. Call the action now.
        switch (actionId) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Reached only when permission was already granted and the action ran, so the pending
        // values are cleared here.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument.
     * Dismissing by back or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending ringtone action.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50. The pending
     * action survives until onActivityResult checks whether access was granted.
     */
    private void requestWriteSettings(int actionId, int actionArg) {
        // Ask the user to allow writing system settings; the result arrives in
        // onActivityResult.
        this.pendingRequestCode = actionId;
        this.pendingRequestArg = actionArg;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int actionId, int actionArg, Intent lastIntent) {
        switch (actionId) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        ensureWritePermission(pendingRequestCode, pendingRequestArg);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(actionId, actionArg, lastIntent);
    }

    /**
     * Before Android M, write-settings access is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            retValue = Settings.System.canWrite(this);
        return retValue;
    }

    /**
     * Metadata callbacks may arrive off the UI thread, so the dialog swap is posted to the
     * handler. The pending fields are cleared first, so a late cancel finds nothing to cancel. The
     * progress dialog is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastInfo) {
        // The metadata request is finished
        this.pendingTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastMetadata.empty() is compared by identity. An empty result shows only the
                    // item title and hides the stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastMetadata.empty()) {
                        // A stream song title is added below the item title after a blank line.
                        // For example, "Radio" and "Tune" give "Radio", two line separators, then
                        // "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status is shown as online. The listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(lineSeparator).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(lineSeparator).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(lineSeparator).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden
                    // by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. A null URL yields false, so
     * the stream path shows only the item's own details.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Assigned each time the track-info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            // show track info
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Audio459435.this);
                // A null parent is used because the dialog builder attaches the view itself.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio459435.this)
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
            }
            case 3: {
                dialog = new ProgressDialog(Audio459435.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If metadata is already being loaded, cancel it immediately
                        // and dismiss the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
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
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string rather than a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistHeaderLine != null)
                            artistHeaderLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistHeaderLine != null)
                            artistHeaderLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumHeaderLine != null)
                            albumHeaderLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumHeaderLine != null)
                            albumHeaderLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearHeaderLine != null)
                            yearHeaderLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearHeaderLine != null)
                            yearHeaderLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastHeaderLine != null)
                            shoutcastHeaderLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastHeaderLine != null)
                            shoutcastHeaderLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionHeaderLine != null)
                            descriptionHeaderLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out. An earlier scrollTo would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionHeaderLine != null)
                            descriptionHeaderLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata, assets are read through a file
                    // descriptor, and other items are fetched by URL. All of them end in
                    // showDialog(2) through the handler.
                    if (item.streamType.isLive()) {
                        // Invoke an async task to grab shoutcast metadata
                        if (isNewBadHtml(item.url)) {
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                                public void onMetadataLoaded(final ShoutcastMetadata shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            });
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Shared by the asset and remote tasks. The tag title replaces the item
                        // title only when it is non-empty, and a null result leaves artist, album
                        // and year empty.
                        MetadataTask.Listener infoCallback = new MetadataTask.Listener() {
                            public void onMetadataLoaded(final ShoutcastMetadata mp3Info) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = mp3Info != null && mp3Info.getTitle().length() > 0 ? mp3Info.getTitle() : item.title;
                                            trackInfoArtist = mp3Info != null ? mp3Info.artist : "";
                                            trackInfoAlbum = mp3Info != null ? mp3Info.album : "";
                                            trackInfoYear = mp3Info != null ? mp3Info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoCallback);
                            pendingTask = assetInfoTask;
                            try {
                                String from = item.url;
                                // An asset path is made relative to the playlist folder. For
                                // example, folder "audio" and url "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder uses the URL alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder))
                                    from = folder + "/" + from;
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // The asset could not be opened
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(infoCallback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without a saved item, the
                    // progress dialog is removed instead of waiting forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Devices without a TelephonyManager are treated as phones. A phone type of NONE marks a
     * device without calling.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast naming the sound
     * type. The work itself is done by SetRingtoneService, which gets the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem fromItem = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (fromItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (fromItem.streamType.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // If a wifi only device user attempts to set the ringtone, just return
        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", fromItem);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Maps the three RingtoneManager types used here to display names, and throws for any other
     * type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String readState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(readState))
            mounted = true;
        return mounted;
    }

    /**
     * Builds "Title (artist, album, year)" using only the parts present, adds the URL when the
     * item allows sharing it, and wraps the result in listening_to. For example, title "Song",
     * artist "Band", no album and year "1999" gives "Song (Band, 1999)". An item without a title
     * uses its URL alone.
     */
    private String buildShareText(AudioItem item) {
        String shareTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean remote = item.isUrlShareable();
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (!addArtist && !addAlbum && !addYear) {
                    // Just title
                    shareTitle = trackTitle;
                } else {
                    shareTitle = trackTitle + " (";
                    if (addArtist) {
                        // Title (artist
                        shareTitle += artist;
                        if (addAlbum) {
                            // Title (artist, album
                            shareTitle += ", " + album;
                            if (addYear) {
                                // Title (artist, album, year)
                                shareTitle += ", " + year;
                            }
                        } else if (addYear) {
                            // Title (artist, year)
                            shareTitle += ", " + year;
                        }
                    } else if (addAlbum) {
                        // Title (album
                        shareTitle += album;
                        if (addYear) {
                            // Title (album, year)
                            shareTitle += ", " + year;
                        }
                    } else if (addYear) {
                        // Title (year)
                        shareTitle += year;
                    }
                    shareTitle += ")";
                }
                if (remote) {
                    // Append URI
                    String uri = item.url;
                    if (shareTitle.length() > 0)
                        shareTitle += " ";
                    shareTitle += uri;
                }
            } else {
                // No title
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    shareTitle = item.url;
            }
        }
        return getString(R.string.listening_to, shareTitle);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {

                // Set the current queue to the active playlist. Always start with the
                // currently selected item.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                {
                    String eventName = getEventName();
                    if (eventName != null && eventName.length() > 0) {
                        String screen = getActivityTitleForAnalytics();

                    }
                }
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (vid == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                }
                default: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
        } else if (vid == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode each time.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * Expands the refresh item's action view as the progress indicator. Before the menu exists,
     * only progressStartPending is set, and onCreateOptionsMenu starts the animation once the item
     * is available.
     */
    private void startRefreshAnimation() {
        // If the menu item hasn't been initialized, then onCreateOptionsMenu
        // has not been called. We will wait until the menu is initialized.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears progressStartPending, so a menu created later does not start a spinner that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Looks up the seek bar again on every call. The controls are enabled only when the service
     * plays this playlist, and then the seek bar range, position, times and title come from the
     * service. Otherwise everything resets to zero and the no-track title, and the blink stops.
     */
    private void updatePlayerView() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean ready = audioService.isTrackLoaded();
                if (ready) {
                    int duration = audioService.getDuration();
                    // The seek bar's maximum is the track duration, so seek-bar progress values
                    // and service positions share one unit.
                    seekBar.setMax(duration);

                    // Only set the title when it is missing
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    boolean isPlaying = audioService.isPlaying();
                    // Starts the once-a-second poll only while playing, and progressUpdater keeps
                    // itself going from then on.
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // The media player is not ready to play
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags act. They seek when this playlist is the one playing,
                        // and in every case they update the elapsed-time label.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTime(currentTimeText);
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is null if the activity is paused or stopped
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved JSON file unless it is older than the given age. For an
     * expandable list, the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expansion.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.action.LOAD", null, this, Audio459435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459435_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * The list is handed to the manager before the service starts, so the manager saves this exact
     * playlist object.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.action.SAVE", null, this, Audio459435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459435_playlist.json");
        Audio459435_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when the service is playing and the playing list is this one. For
     * example, with isPlaying true but another playlist active, play is shown. The two buttons are
     * always given opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int show = isPlaying && this.isPlayingThisPlaylist() ? View.VISIBLE : View.GONE;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent colour. SEQUENTIAL and any other mode
     * reset the drawable and use the muted secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the accent
     * colour, while OFF uses the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                }
            }
        }
    }

    /**
     * One Toast object is reused, so rapid taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the toast if null
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are found on first use and cached until onStop or playTrack clear
     * them.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text can be saved and shown
        // after recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is forced back to visible because the blinker might stop during its hidden phase.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or a file name. Otherwise it checks for the file inside
     * the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Moves the service's current track onto a freshly loaded list and hands that list to the
     * service. A service list that is a different playlist leaves everything unchanged. When the
     * service holds no list, the loaded one is handed over without copying any state.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Carry the service's current track and state over to the loaded playlist
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds the very same object, its index is correct and
                // only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service's own index is trusted only while the loaded playlist holds the
                    // item the service is playing there. Otherwise the item is looked up in the
                    // loaded playlist, first by item and then by URI, and -1 means it was not
                    // found.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service plays item X at index 4, but the loaded list holds
                    // X at 2. The index check fails, indexOf finds 2, and index 2 becomes current.
                    // A search that finds nothing leaves the current index unchanged.
                    if (index == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and with the
     * player's current track, off the UI thread. It returns whether any entry changed, and
     * onPostExecute redraws the rows only when the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459435 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Do not update the playlist view if the task was cancelled
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist activityPlaylist = activity.playlist;
            boolean modified = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                // With caching disabled, no file counts as available, so every downloaded flag is
                // cleared. Auto-download decides whether queued items are sent to download again.
                boolean verifyFiles = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used, so no row is
                    // treated as active.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean active = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag without a file on disk is cleared.
                                if (cacheItem.downloaded) {
                                    boolean available = verifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A DOWNLOADED state without the flag is either confirmed when
                                    // the file exists, or reset to NONE when it does not.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = verifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                        if (available) {
                                            activity.cacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when auto-download is on and
                                // the item is still downloadable and not live.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (samePlaylist && active) {
                                        // The presentation state is set below.
                                    } else {
                                        // The track is no longer playing from this list.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The active track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other service states leave it
                            // unchanged.
                            if (samePlaylist && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and no playback states are
                    // touched.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean available = verifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = verifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                        if (available) {
                                            activity.cacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
            // Do not update the main UI if the task was cancelled
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A LOADED broadcast starts a reconciliation pass unless one is still running. Every cache
         * broadcast, including DOWNLOADED and DELETED, redraws the rows so their download state is
         * current.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                loadTask = new CacheSyncTask();
                loadTask.activity = Audio459435.this;
                loadTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Mirrors the service's broadcasts in the control bar. Broadcasts arriving while the service
     * plays another playlist are dropped, so they cannot overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore all of these broadcasts when the audio service plays another playlist
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The state extra is the enum constant's name, and Enum.valueOf turns it back into
                // a PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
                switch (playbackState) {
                    // While a track prepares, the title and pause button appear at once, and the
                    // position resets to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real track title is cleared to an empty string on stop, while the
                        // no_track placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing runs the full view update, which also starts the position poll.
                    case Playing: {
                        updatePlayerView();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // Pause shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }
                // Every state change redraws the rows, so each row's state indicator is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is null if the activity is paused or stopped
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    setCurrentTime(currentTimeText);
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped and a
                // real title is showing, incoming text is blanked, which matches how the Stopped
                // branch clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Takes lists finished by the playlist manager. A loaded or expanded list replaces the
     * activity's playlist and keeps the user's shuffle and repeat modes. A list that could not be
     * loaded triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the playlist is replaced. It is true when the
                // service has no list or holds the list shown until now, and the service then
                // receives the new list as well.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459435_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes are reapplied because the loaded file may carry other
                    // shuffle or repeat values.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again at once through the manager.
                    savePlaylistToFile();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerView();
                    // A paused track of this list starts blinking, because no STATE_CHANGED
                    // broadcast arrives for a pause that began earlier.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same replacement steps as a load but does not save here.
                // The spinner is stopped even when no list was delivered.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459435_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio459435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only an expansion error
                // affects the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
