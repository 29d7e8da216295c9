/*
 * Runs a playlist screen for audio tracks: a list of tracks, a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar and times) and per-track context menus. These drive a
 * bound AudioService that does the playing and a bound AudioCacheService that downloads tracks.
 * The playlist comes either straight from the track resource arrays in onCreate or, when those
 * need expanding, from Audio461568_PlaylistManager, whose load, expand and save results arrive as
 * local broadcasts at PlaylistManagerReceiver, which installs the list and reconciles it with the
 * service's playlist. onStart binds both services and registers every receiver, and onStop undoes
 * all of it, so UI callbacks outside that window may find the services null. Track info uses two
 * numbered dialogs: showing progress dialog 3 starts a metadata task, and the task's listener
 * fills the trackInfo fields and opens dialog 2.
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. A row tap therefore reaches onItemClick, and
 * a long press reaches onCreateItemContextMenu, each with the row's adapter position.
 */
public class Audio461568
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean playlistEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable hands it this activity
     * and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the transport bar background; it stays
     * 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * Bound is set once the connection callback runs; binding is set as soon as bindService is
     * called and is only cleared in onStop. onStart binds only when both are false, so a bind
     * still connecting is not doubled, and onStop unbinds when either is true, which covers a bind
     * that has not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Filled by audioConnection and cleared only in onDestroy; onServiceDisconnected leaves it
     * set, so the code tests this reference rather than audioServiceBound before using the
     * service.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection; onStop clears it after unbinding, so the next onStart starts and
     * binds the cache service again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * The track info shown in dialog 2. The values are written by showTrackInfo, TrackInfoListener
     * or TrackInfoErrorRunnable and are saved and restored with the instance state. Each null or
     * empty string hides its heading, divider and text in the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The track-info context entry sets it before dialog 3
     * opens, and onPrepareDialog(3) reads it. It is parcelled into the saved state so that a
     * recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * URL of a live stream whose stream info lookup failed with error type -3 or -1, written by
     * StreamInfoListener. isNewTrackInfo compares against it, so dialog 3 does not query the same
     * stream again and shows the item's own info instead. It survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the PlaylistManager to expand them. It gates saving in
     * onStop and reloading in onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first moment both a playlist and the service are available (the service
     * connection or refreshList) plays track 0; both places clear it afterwards.
     */
    private boolean autoPlayPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only while needRefreshAction holds; its expanded action view
     * is the busy indicator. startProgressWhenReady records a start request made before the menu
     * existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up; its buttons clear it, and onPrepareDialog skips
     * filling the dialog when it is false. When it is restored as true, onCreate loads the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private MetadataLoader activeLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet fetched; onCreate reads the theme accent colour once, and it is passed to
     * AppUtils.getAppName for share texts.
     */
    int accentColor = -1;
    /**
     * A sound request in flight: type 1 ringtone, 2 notification sound, 3 alarm sound (the same
     * numbers as the context menu groups and the permission request codes), plus the track
     * position. Both are -1 when nothing is pending and are reset on every refusal, cancel or
     * completion.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Default tint for the transport controls until applyToolbarColors replaces it with a theme or
     * swatch colour; secondaryColor is the muted tint for inactive shuffle and repeat indicators.
     */
    private int toolbarColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Context menu entries for setting a track as ringtone, notification or alarm sound are added,
     * and their selections acted on, only when the matching flag is true; the ringtone entry also
     * needs isGsmPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    // Turning share on here turns it on in the context menu; the other flag controls the toolbar menu
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: it tells the next blink tick whether to show or hide the
     * current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * dialog 3 failure paths post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to decide whether a blank or service title may overwrite
     * it, and it is saved and restored.
     */
    private String statusText;

    private int lastRotation = -1;
    /**
     * Track position from the AutoPlayTrack intent extra, -1 for none. Whichever of the service
     * connection or refreshList first has both a playlist and the service consumes it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461568_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461568_activity_title);

        // Hook up the click listeners
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The transport bar comes from a stub whose layout is chosen here. An inflated id of -1
        // lets the inflated root keep the id from its own layout, and the stub is hidden if
        // inflation yields nothing.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility on
        // every state change; the remaining buttons only need this activity as their click
        // listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on adapter changes, so it can skip a full
        // layout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Set when a track info lookup was interrupted by recreation; it later forces a max age of
        // 0 when the playlist is loaded.
        boolean gettingTrackInfo = false;

        // Process the saved instance data if present
        if (savedInstanceState != null) {
            // Restore keys match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling; renaming one side silently loses that value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461568_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title into the transport bar at once; setTrackTitle stores it in
            // statusText again.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent (only on create)
        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not autoplay the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading or expanding, this decides whether the resource
        // arrays need the manager at all.
        if (!Audio461568_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461568_track_types, R.array.Audio461568_track_files);
            // Non-expandable arrays are turned into a playlist in-process. Titles, descriptions
            // and types come from the resource arrays, shuffle and repeat from the saved
            // preferences, and the class name serves as playlist id. refreshList then installs the
            // adapter.
            if (!playlistExpandable) {
                // Expand the playlist in this process since we are not using
                // the PlaylistManager
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461568/playlist_45";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio461568_track_files, R.array.Audio461568_track_titles, R.array.Audio461568_track_descriptions, R.array.Audio461568_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshList();
            } else {
                // Expandable arrays show the refresh action and ask the manager for the saved
                // copy.
                needRefreshAction = true;

                // This is a dynamic playlist, try to load it
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
        } else {
            // PlaylistManager is doing the work.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio461568_track_types, R.array.Audio461568_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expansion runs, the busy indicator starts now, or once the menu exists.
            if (Audio461568_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tint from the toolbar theme;
        // onToolbarSwatchReady later replaces it with the swatch text colour.
        applyToolbarColors(-1);
    }

    /**
     * Sets the transport bar tints. A colour of -1 means derive the control colour from the
     * toolbar_theme attribute; if the theme has no such attribute, the previous toolbarColor
     * stays. secondaryColor is a muted version of toolbarColor from the same theme, or
     * toolbarColor itself without a theme. Play, pause, previous, next, title and both time views
     * get toolbarColor. Shuffle and repeat get secondaryColor, which updateShuffleIcon and
     * updateRepeatIcon swap back to toolbarColor when their mode is active.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(
                this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor =
                    ThemeUtils.getControlColor(
                        ThemeUtils.createThemedContext(
                            this,
                            toolbarTheme));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        secondaryColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(
            this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                ThemeUtils.getMutedColor(
                    ThemeUtils.createThemedContext(
                        this,
                        toolbarTheme),
                    this.toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.toolbarColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found, so the bar background is left alone. The text colour is
        // applied either way, and -1 there re-derives the tint from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService; on connect it reconciles playlists. If the service already holds
     * a non-empty playlist that isSamePlaylist matches, the activity adopts the service's instance
     * and hands it to the adapter, so both sides share one current index and state. A non-empty
     * playlist from another screen is left alone, and an empty or missing one is replaced by this
     * activity's playlist. Any pending autoplay then runs, and the mode icons are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlayerUi();
            // A connection made while this playlist is paused restarts the blinking time display.
            if ((audioService != null)
            && (isPlayingThisPlaylist())
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if ((playlist != null)
            && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null)
                && (playlist.size() != 0)) {
                    // The audio service already has a playlist
                    if (Audio461568.this.playlist.isSamePlaylist(playlist)) {
                        Audio461568.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio461568.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, and each is consumed
                // once. playTrack hands this playlist to the service, so autoplay also replaces a
                // playlist from another screen.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" and then asks the
     * service to merge and delete "Audio461568_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461568_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops activeLoader along with the bound flag.
            activeLoader = null;
        }
    };

    /**
     * Each tick toggles the current time view: with blinkVisible false, the view is hidden and the
     * flag becomes true, so the next tick shows it. Ticks do nothing until currentTimeView has
     * been looked up. The blink is started while paused and stopped by stopBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Polls the service for the playback position and updates the seek bar and current time. It
     * reposts itself every 1000 ms only while the service is playing, so it stops on its own after
     * pause or stop. refreshPlayerUi starts it, and it does nothing once onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio461568.this.audioService != null) {
                if (Audio461568.this.seekBar != null) {
                    int progress = Audio461568.this.audioService.getCurrentPosition();
                    // -1 means the position is unknown, and the time then shows "0:00".
                    if (progress != -1) {
                        Audio461568.this.seekBar.setProgress(progress);
                        Audio461568.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio461568.this.seekBar.setProgress(progress);
                        Audio461568.this.setCurrentTime("0:00");
                    }
                    if (Audio461568.this.audioService.isPlaying()) {
                        Audio461568.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listens for cache LOADED, DOWNLOADED and DELETED broadcasts. Every one redraws the list so
     * download marks follow the cache. LOADED also starts a CacheSyncTask unless one is still
     * running, so at most one sync runs at a time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio461568.this;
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
     * Mirrors AudioService broadcasts in the transport bar. Broadcasts are ignored unless the
     * service currently holds this screen's playlist, so another screen's playback never changes
     * this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev704580.app868486.extra.PLAYER_TYPE",
                    0);
                // The state extra is a PlaybackState constant name. Playing refreshes the whole
                // bar, which restarts the position poller. Paused shows play and starts the blink.
                // Stopped resets the seek bar and time. Preparing shows the service's now playing
                // text and resets the position.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Playing: {
                        Audio461568.this.refreshPlayerUi();
                        Audio461568.this.updatePlayButtons(true);
                        Audio461568.this.stopBlink();
                    }
                    break;
                case Paused: {
                        Audio461568.this.updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    break;
                case Stopped: {
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (Audio461568.this.seekBar == null) {
                            Audio461568.this.seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (Audio461568.this.seekBar != null) {
                            Audio461568.this.seekBar.setProgress(0);
                        }
                        Audio461568.this.setCurrentTime("0:00");
                        Audio461568.this.updatePlayButtons(false);
                        Audio461568.this.stopBlink();
                        // A stopped service blanks the title, unless the title already reads
                        // no_track, which is left visible.
                        if ((statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                            Audio461568.this.setTrackTitle("");
                        }
                    }
                    break;
                case Preparing: {
                        if (Audio461568.this.audioService != null) {
                            Audio461568.this.setTrackTitle(Audio461568.this.audioService.getNowPlayingText());
                        }
                        // updatePlayButtons shows pause only when the service also holds this
                        // playlist, which the early return has already ensured.
                        Audio461568.this.updatePlayButtons(true);
                        Audio461568.this.stopBlink();

                        // Reset the seekbar to the beginning
                        if (Audio461568.this.seekBar != null) {
                            Audio461568.this.seekBar.setProgress(0);
                        }
                        Audio461568.this.setCurrentTime("0:00");
                    }
                    break;
                default:
                    break;
                }

                // Refresh the list to show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which is the
                // service's duration; a missing extra counts as 0.
                if (Audio461568.this.seekBar != null) {
                    int progress =
                        intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    Audio461568.this.seekBar.setProgress(progress);
                    Audio461568.this.setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Non-empty text is replaced by a blank
                // while the service is stopped and the title does not already read no_track,
                // matching the Stopped handling. Example: a stopped service sending a track name
                // over an old title yields "".
                String nowPlaying =
                    intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null)
                || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)
                && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                Audio461568.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Error messages take the title line; a missing message leaves the title
                // unchanged.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio461568.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED install the manager's current playlist,
     * reapply the shuffle and repeat modes shown to the user, reconcile with the service's
     * playlist, and refresh the list and icons. LOADED also saves the playlist and refreshes the
     * bar. NOT_LOADED starts an expansion, and an expansion error stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it has none or the same tracks
                boolean setUnchangedPlaylist = true;
                // Decided against the old playlist before it is replaced: true when the service
                // exists and holds either no playlist or the same one. Examples: with no service
                // the flag is false, which also keeps the later audioService call from running on
                // null; with a service playing another screen's list it is false, so that list
                // keeps playing.
                if ((audioService == null)
                || ((audioService.getPlaylist() != null)
                && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    setUnchangedPlaylist = false;
                }
                // Make sure repeat and shuffle match what's currently being displayed to the user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461568_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Update the shuffle and repeat icons within the current theme
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Make sure the loaded playlist is saved
                    savePlaylist();

                    // Configure the service playlist
                    if (setUnchangedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A loaded playlist that the service has paused restarts the blink, as on
                    // service connection.
                    if ((audioService != null)
                    && (isPlayingThisPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reports that no playlist was loaded, so an expansion is started,
                // which also shows the busy indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, without saving here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean setUnchangedPlaylist = true;
                if ((audioService == null)
                || ((audioService.getPlaylist() != null)
                && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    setUnchangedPlaylist = false;
                }
                // Make sure repeat and shuffle match what's currently being displayed to the user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461568_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Update the shuffle and repeat icons to the current theme
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Configure the service playlist
                    if (setUnchangedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy indicator stops even when the manager has no current playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING
                    // needs handling, because only an expansion runs the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                    {
                        // Stop the animation...
                        stopRefreshAnimation();
                        break;
                    }
                    default:
                        // We'll ignore everything else
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done when the ringtone was set or failed
        }
    }

    /**
     * Hands newPlaylist to the service, aligned with what the service is doing; if the service
     * holds a different playlist, nothing changes. Callers assign the field playlist = newPlaylist
     * before calling, so the isIdenticalTo check compares the service's list with the new one.
     * Whenever the service had a playlist, its playback state is copied onto newPlaylist. With no
     * service playlist, the list is handed over as is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null)
        && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                    || (!AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a PlaylistManager expansion. The playlist settings (file name, load mode, shuffle,
     * repeat, id) reach the manager through setCurrentPlaylist before the service starts. The
     * track data goes as resource array ids in the extras, and the result is saved to
     * "Audio461568_playlist.json". The busy indicator runs until PlaylistManagerReceiver sees
     * EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio461568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461568/playlist_45";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461568_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio461568_track_files
        );
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio461568_track_titles
        );
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio461568_track_descriptions
        );
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio461568_track_types
        );
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
            "Audio461568_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use with this activity
     * as context and as both listeners, then scrolls to the saved position. A pending autoplay
     * then runs if the service is bound, but playback starts only when the service is stopped, or
     * paused on another playlist. A playing service, or one paused on this list, is not
     * interrupted, yet the request is still consumed. Example: AutoPlayTrack 2 with the service
     * paused on another screen's list plays track 2 here and resets autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio461568);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if ((playlist != null)
        && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                || ((audioService.isPaused())
                && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                || ((audioService.isPaused())
                && (!isSamePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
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
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries for the current modes. SEQUENTIAL ticks "off" and any other
        // shuffle mode ticks "on"; repeat maps ONE_TRACK to single, ALL_TRACKS to all, and
        // anything else to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = true;
        switch(item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    null);
            } else {
                retVal = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    null);
            } else {
                retVal = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    null);
            } else {
                retVal = false;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;
        // Sends the service's stop action through startService, as the stop button does.
        case R.id.stop: {
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            break;
        }
        // Refresh saves the first visible row first, so restoreScrollPosition returns the list
        // there once the expanded playlist is shown.
        case R.id.refresh: {
            // Save the list position before the playlist is expanded again
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
        }
        // This screen reports that there is no current track rather than scrolling.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        // Share text, in order of preference. First, the service's now playing text wrapped in
        // listening_to, when a track is loaded and the text is neither empty nor no_track, plus
        // its URL after a space when the item allows sharing it. Otherwise, the playlist's current
        // item through getNowPlayingText. Otherwise, listening_to with the app name. Example: text
        // "Song" with a shareable URL gives listening_to("Song"), a space, then the URL.
        case R.id.share: {
            String title = "";
            if ((audioService != null)
            && (audioService.isTrackLoaded())) {
                String serviceText = audioService.getNowPlayingText();
                if ((serviceText != null)
                && (serviceText.length() > 0)
                && (!serviceText.equals(getString(R.string.no_track)))) {
                    title = getString(R.string.listening_to, serviceText);
                }
                AudioItem audioServiceItem =
                    audioService.getCurrentItem();
                if ((audioServiceItem != null)
                && audioServiceItem.isUrlShareable()) {
                    if (title.length() > 0) title += " ";
                    title += audioServiceItem.url;
                }
            }
            // Otherwise we will use the title from the playlist
            else if ((playlist != null)
            && (playlist.getCurrentIndex() != -1)) {
                title = getNowPlayingText(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(sendIntent);

            retVal = true;
            break;
        }
        default:
            retVal = false;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible or the list is empty) in
     * the activity's own preferences, together with the playlist's playback state name and current
     * index. commit writes synchronously. restoreScrollPosition only reads listIndex back.
     */
    private void saveListState() {
        // Find the index of the first item that is completely visible.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        int index = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", index);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are refreshed on return. An EXPANDED status runs the expansion
        // again, SAVED reloads with a one-day max age (86,400,000 ms), and any other status leaves
        // the playlist alone.
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Audio461568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist has been saved then load it
                long maxAge = 24 * 60 * 60 * 1000;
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position on every pause, so a recreation or restart returns to the same
        // row.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // Binds AudioService with its START action and player type 0, and registers the service,
        // ringtone, playlist manager and cache receivers. Each receiver is registered only when
        // null, since onStop unregisters and nulls them. The transport bar is then redrawn, and
        // the cache service is started and bound.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind that is still connecting is not repeated.
        if ((!audioServiceBound)
        && (!audioServiceBinding)) {
            audioServiceBinding = true;
            Intent service = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(
                service,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();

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
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A managed playlist is saved on leaving, unless the manager is still saving or expanding
        // it.
        if (playlistExpandable
        && (!Audio461568_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled here; its loop checks
        // isCancelled between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Cleared so the next refreshPlayerUi and setTrackTitle look the views up again; a null
        // titleView also lets refreshPlayerUi replace the title with the service's text.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Unbound unconditionally; because cacheBound becomes false, the next onStart starts and
        // binds the service again.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops any metadata lookup before the activity goes away.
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
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key names must match the reads in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is shown; otherwise no offset is
        // saved, and onCreate restores 0.
        if (showingTrackInfo
        && (trackInfoView != null)) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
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

    /**
     * True when the service holds a playlist that isSamePlaylist matches this screen's, whether or
     * not it is playing; false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retVal = false;
        if ((audioService != null)
        && (playlist != null)) {
            retVal =
                playlist.isSamePlaylist(
                    audioService.getPlaylist());
        }
        return retVal;
    }

    @Override
    public final void onItemClick(int adapterPosition)
    {
        // Negative positions, such as an adapter position of -1, are ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current in this playlist and asks the service to play it. The item is fetched
     * from the adapter, so adapter positions and playlist indexes must agree. Nothing is sent when
     * the adapter has no item there or the service is not bound. The service gets the playlist
     * first, then the play intent carrying the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null)
        && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);

            startService(intent);
            // A null title view makes the next refreshPlayerUi take the service's now playing text
            // instead of the old title.
            titleView = null;

            // When not yet bound, the play intent is reused to bind, and the connection callback
            // refreshes the bar; when already bound, the bar is refreshed now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null)
        && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled
            && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
        // Live streams and non-downloadable items get no cache entries. A cached URL offers
        // delete; a queued or downloading one offers cancel; anything else offers both
        // download-and-play and plain download. Without a bound cache service the state counts as
        // NONE, so the download entries appear.
        if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
            CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the lookup.
        case 6: {
            if (playlist != null) {
                AudioItem audioItem =
                    playlist.getItem(index);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        // Ringtone, notification and alarm follow the same path. With write-settings access
        // (always granted before API 23), the flow continues to the storage permission. Otherwise
        // the user is first asked to grant write-settings, and onActivityResult resumes
        // afterwards. The group number doubles as the type and the request code.
        case 1: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestWritePermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        }
        case 2: {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestWritePermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        }
        case 3: {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestWritePermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        }
        // Shares getNowPlayingText for the chosen track, with the app-name fallback, and shows a
        // toast when there is no playlist or no item.
        case 4: {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String title = getNowPlayingText(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", title);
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
            break;
        }
        // Download, then play. A play intent for AudioService carries the track index, player type
        // 0, playlist id, manager prefix and title. It also carries a PendingIntent that loads
        // "Audio461568_playlist.json" through the manager. This play intent is wrapped in a
        // PendingIntent and given to the cache with the download. Each PendingIntent gets its own
        // request code from RequestCodes.next().
        case 11: {
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if ((selectedTrack != null)
                && (selectedTrack.isDownloadable())
                && (!selectedTrack.streamType.isLive())) {
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String autoPlayTitle = selectedTrack.title;
                    Intent autoPlayIntent =
                        new Intent(
                            "com.mivorio.dev704580.app868486.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    autoPlayIntent.putExtra(
                        "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                        index);
                    autoPlayIntent.putExtra(
                        "com.mivorio.dev704580.app868486.extra.PLAYER_TYPE",
                        0);
                    if (playlist != null) {
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
                            playlist.id);
                    }
                    autoPlayIntent.putExtra(
                        "com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio461568_PlaylistManager.getPrefix());
                    if ((autoPlayTitle != null)
                    && (!autoPlayTitle.isEmpty())) {
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev704580.app868486.extra.TITLE",
                            autoPlayTitle
                        );
                    }
                    final Intent playlistLoadIntent =
                        Audio461568_PlaylistManager.createLoadIntent(
                            this, "Audio461568_playlist.json");
                    autoPlayIntent.putExtra(
                        "com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                            this,
                            RequestCodes.next(),
                            playlistLoadIntent,
                            0
                        )
                    );
                    PendingIntent autoPlayPendingIntent =
                        PendingIntent.getService(
                            this,
                            requestCode,
                            autoPlayIntent,
                            0);
                    // With a bound cache service the download is queued directly. Otherwise the
                    // DOWNLOAD action, with the URL, autoplay true and the PendingIntent, starts
                    // the cache service.
                    if (autoPlayPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(
                                selectedTrack.url, false, true, autoPlayPendingIntent);
                        } else {
                            Intent cacheIntent =
                                new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedTrack.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Plain download takes the same two routes as above, with autoplay false and no
        // PendingIntent.
        case 12: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem != null)
                && (audioItem.isDownloadable())
                && (!audioItem.streamType.isLive())) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.url);
                    } else {
                        Intent intent =
                            new Intent(
                                "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; without it the selection does nothing.
        case 13: {
            if ((playlist != null)
            && (cacheService != null)) {
                AudioItem audioItem =
                    playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(
                        audioItem.url);
                }
            }
            break;
        }
        // Plays the chosen track, as a row tap does.
        case 14: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 15: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only when the service holds this playlist and the chosen track is its
        // current one, so another track or screen is never affected.
        case 16: {
            if ((audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setStartPending(false);
                startService(
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            break;
        }
        case 17: {
            if ((audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setStartPending(false);
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            break;
        }
        // Restart: for the current track of the service's playlist, playback seeks to 0 and its
        // saved cache progress is reset. For any other track, only the saved progress is reset,
        // which needs the cache service. The rows are redrawn only when something changed.
        case 18: {
            if ((audioService != null)
            && (playlist != null)) {
                boolean currentPlaylistSelected =
                    playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean changedTrack = false;

                if (currentPlaylistSelected
                && (playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                    }
                    changedTrack = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(index), 0);
                    changedTrack = true;
                }
                if (changedTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Deletes the cached file directly through the bound service, or through the DELETE action
        // when the service is not bound.
        case 19: {
            if (playlist != null) {
                AudioItem audioItem =
                    playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(
                            audioItem.url);
                    } else {
                        Intent intent =
                            new Intent(
                                "com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                        startService(intent);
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
     * Second step of setting a sound: it records the type and track, then takes one of three
     * paths. It explains and asks when Android wants a rationale, or asks directly otherwise. With
     * WRITE_EXTERNAL_STORAGE already granted, it sets the sound at once and clears the pending
     * values. The request code is the type, so onRequestPermissionsResult can pick the
     * RingtoneManager type.
     */
    private void requestWritePermission(int type, int trackIndex) {
        permissionType = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                        DialogInterface dialog,
                        int which
                    ) {
                        // The dialog sends both buttons here; any button other than OK drops the
                        // pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(
                                Audio461568.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionType
                            );
                            break;
                        }
                        default:
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    okListener,
                    cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps types 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM; other values do nothing.
            switch (type) {
            case 1: {
                setRingtone(
                    trackIndex,
                    RingtoneManager.TYPE_RINGTONE
                );
                break;
            }
            case 2: {
                setRingtone(
                    trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION
                );
                break;
            }
            case 3: {
                setRingtone(
                    trackIndex,
                    RingtoneManager.TYPE_ALARM
                );
                break;
            }
            default: {
                break;
            }
            }
            // Make sure we clear the parameters...
            permissionType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Two-button confirmation. OK and Cancel both go to okListener, which tells them apart by the
     * button value; back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Request codes 1 to 3 are the sound types from requestWritePermission, and a grant sets
        // the sound for the saved track. The pending values are cleared afterwards in every case,
        // including refusals and other codes.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(
                    permissionTrackIndex,
                    RingtoneManager.TYPE_RINGTONE
                );
            }
            break;
        }
        case 2: {
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(
                    permissionTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION
                );
            }
            break;
        }
        case 3: {
            if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(
                    permissionTrackIndex,
                    RingtoneManager.TYPE_ALARM
                );
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            );
            break;
        }
        }
        // Make sure we clear the parameters...
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First step when write-settings access is missing. After the user confirms, the system's
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues with the saved type and track.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        permissionType = type;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                    startActivityForResult(intent, 50);
                    break;
                }
                default:
                case DialogInterface.BUTTON_NEGATIVE: {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            okListener,
            cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen, and the grant is read again from
        // Settings.System.canWrite rather than from resultCode. If access was granted and a
        // request is pending, the flow moves on to the storage permission; otherwise the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionType != -1)
                && (permissionTrackIndex != -1)) {
                    requestWritePermission(
                        permissionType,
                        permissionTrackIndex
                    );
                }
            } else {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings access only became a separate grant at API 23 (M); earlier versions count as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Fills the track info fields from stream metadata and opens dialog 2, posting the work to
     * handler so the dialog calls run on the main thread. removeDialog drops progress dialog 3, so
     * it is built fresh for the next lookup. With metadata, the title is the item title, two line
     * breaks and the song title (only the item title when the song title is empty). A block then
     * lists online or offline (status 0 is offline), listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are blanked, and the scroll offset resets to 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio461568.this.removeDialog(3);

                    // The empty-metadata object is compared by identity, so only the instance
                    // ShoutcastMetadata.empty() returns counts as no data.
                    if (streamInfo != null
                    && streamInfo != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio461568.this.trackInfoTitle =
                                item.title + lineSeparator + lineSeparator
                                + streamInfo.getSongTitle();
                        } else {
                            Audio461568.this.trackInfoTitle = item.title;
                        }
                        String onlineText =
                            getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenerText =
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakText =
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxText =
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrateText =
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        Audio461568.this.trackInfoShoutcast =
                            onlineText + lineSeparator
                            + listenerText + lineSeparator
                            + peakText + lineSeparator
                            + maxText + lineSeparator
                            + bitrateText;
                    } else {
                        Audio461568.this.trackInfoTitle = item.title;
                        Audio461568.this.trackInfoShoutcast = "";
                    }
                    Audio461568.this.trackInfoArtist = "";
                    Audio461568.this.trackInfoAlbum = "";
                    Audio461568.this.trackInfoYear = "";
                    Audio461568.this.trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio461568.this.showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream. Example: after a failure
     * on a URL, that same URL gives false, and dialog 3 shows the item's own info without a new
     * request.
     */
    private boolean isNewTrackInfo(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case 2: {
            trackInfoView = LayoutInflater
                .from(this)
                .inflate(
                    R.layout.audio_track_info,
                    null);

            DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    // Closing dialog 2 either way clears the flag, so onPrepareDialog and onCreate
                    // treat it as closed.
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, listener)
                .setOnCancelListener(cancelListener)
                .create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message =
                getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops a running lookup and forgets the item;
                    // with no task running, the dialog simply closes.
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
            break;
        }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2: {
            if (!showingTrackInfo) return;

            View view = trackInfoView;
            if (view != null) {
                TextView tv;
                tv = (TextView) view.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // line.
                    if ((trackInfoTitle != null)
                    && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                View line;
                heading = view.findViewById(R.id.artist_heading);
                line = view.findViewById(R.id.artist_line);
                tv = (TextView) view.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description follow one rule: a non-empty
                // value shows its heading, divider and text, and null or empty hides all three.
                if ((trackInfoArtist != null)
                && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                tv = (TextView) view.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                tv = (TextView) view.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                tv = (TextView) view.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                tv = (TextView) view.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new
                        // description has been laid out; scrolling before layout would be limited
                        // by the previous content height.
                        final ScrollView finalScrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (finalScrollView != null) {
                            finalScrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case 3: {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream info, unless the URL failed before, in which case the
                // dialog opens at once with empty metadata. Other items read metadata from the
                // bundled asset or from the remote URL.
                if (item.streamType.isLive()) {
                    boolean isNewTrackInfo = isNewTrackInfo(item.url);
                    if (isNewTrackInfo) {
                        StreamInfoListener listener =
                            new StreamInfoListener(this, item);
                        ShoutcastMetadataTask task =
                            new ShoutcastMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    TrackInfoListener listener =
                        new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        pendingTask = assetInfoTask;

                        try {
                            final String uri = item.url;

                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and URL "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path = uri;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            } else {
                // With no pending item, the progress dialog closes and a toast explains.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
            break;
        }
        }
    }

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE. Any other phone type counts,
     * and a missing telephony service also counts as a phone.
     */
    private boolean isGsmPhone() {
        boolean retVal = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null)
        && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid track, not a live stream,
     * and for ringtones a device with a phone; each failure shows a toast with the reason. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and it reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {

        boolean mounted =
            isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        String message =
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(type)
                            );
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isGsmPhone = isGsmPhone();
                        if ((!isGsmPhone)
                        && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(type)
                );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for the toasts. Any other type throws IllegalArgumentException,
     * but setRingtone only receives the three handled constants.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a share line for an item, wrapped in the listening_to string. With a title, the line
     * is the title, then artist, album and year in parentheses with commas where present, then the
     * URL after a space if shareable. Examples: "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)"; album "B" alone gives "Song (B)". Without a title the URL alone is used, and a
     * null item yields listening_to with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String retVal = "";
        if (item != null) {
            String track = item.title;
            if ((track == null)
            || (track.length() <= 0)) {
                String uri = item.url;
                if ((uri != null)
                && (uri.length() > 0)) {
                    retVal = item.url;
                }
            } else {
                retVal = track;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist
                || haveAlbum
                || haveYear) {
                    retVal += " (";
                    if (haveArtist) {
                        retVal += artist;
                        if (haveAlbum) {
                            retVal += ", " + album;
                        }
                        if (haveYear) {
                            retVal += ", " + year;
                        }
                    } else if (haveAlbum) {
                        retVal += album;
                        if (haveYear) {
                            retVal += ", " + year;
                        }
                    } else if (haveYear) {
                        retVal += year;
                    }
                    retVal += ")";
                }
                if (item.isUrlShareable()) {
                    if (retVal.length() > 0) {
                        retVal += " ";
                    }
                    retVal += item.url;
                }
            }
        }
        return getString(R.string.listening_to, retVal);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play: {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                    "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        case R.id.pause: {
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            break;
        }
        case R.id.prev: {
            if (playlist != null) {
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.next: {
            if (playlist != null) {
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.indicator_shuffle: {
            Playlist.ShuffleMode oldMode = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat: {
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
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
            break;
        }
        }
    }

    /**
     * Applies the repeat mode to the service and playlist, updates the icon, and stores the mode
     * name under REPEAT_MODE, which getRepeatMode reads first. The toast appears only for a
     * non-empty message, so menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String savedMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((savedMessage != null)
        && (savedMessage.length() > 0)) {
            showToast(savedMessage);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, reshuffling both for
     * SHUFFLE. When the service's list is identical to this one (isIdenticalTo), it is not
     * shuffled a second time, so one shared list is shuffled once. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String savedMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffleCurrent = true;
                if (playlist != null) {
                    canShuffleCurrent =
                        !audioServicePlaylist.isIdenticalTo(playlist);
                }
                if (canShuffleCurrent) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((savedMessage != null)
        && (savedMessage.length() > 0)) {
            showToast(savedMessage);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * no mode could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = readRepeatMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = readShuffleMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * A missing key reads as OFF. The stored value must be a RepeatMode constant name, as
     * setRepeatMode writes it.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL; setShuffleMode writes the constant names this expects.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
     * request is recorded, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so an indicator stopped before the menu existed does not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar from the service, looking the seek bar up on every call and doing
     * nothing without one. When the service is unbound or holds another playlist, everything
     * resets to zero and the title to no_track. Otherwise the maximum is the track duration, and
     * -1 for position or duration shows "0:00". The title is taken from the service only when the
     * title view is unknown or the title is missing or no_track, so an error or status message
     * stays. While playing, the position poller starts after 1000 ms.
     */
    private void refreshPlayerUi()
    {
        seekBar =
            (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null)
        || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if ((titleView == null)
                || (statusText == null)
                || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags act: they update the time label and seek only when the service still
            // holds this playlist. Programmatic progress changes are ignored.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser)
                        && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load "Audio461568_playlist.json", passing maxAge in milliseconds;
     * results come back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.action.LOAD", null, this, Audio461568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461568_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev704580.app868486.Audio461568.PlaylistManager.action.SAVE", null, this, Audio461568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461568_playlist.json");
        Audio461568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with toolbarColor to show it active. SEQUENTIAL and any other
     * mode restore the plain shuffle icon in the muted secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL: {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
                shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default: {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * in the active toolbarColor. OFF and anything else use the plain icon in the muted
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                int activeTintColor =
                    ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);

                repeat.setColorFilter(activeTintColor);
                repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null)
        && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track checks still see the latest title.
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
     * Acts only once currentTimeView is known, and leaves the view visible so a blink stopped
     * mid-cycle never leaves the time hidden.
     */
    private void stopBlink() {
        if ((blinkTimer != null)
        && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and the
     * file exists in the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null)
            && (fileName != null)
            && (fileName.length() > 0)
            && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Background pass that makes cache entries agree with files on disk and with the service. The
     * downloaded flag is cleared when caching is off or the file is missing. A DOWNLOADED entry
     * without the flag either gets it (file present) or falls back to NONE. With the service
     * bound, queued downloadable non-live items are downloaded when auto-download is on. PLAYING
     * or STREAMING entries that are not the current track become STOPPED, and the current track is
     * marked STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461568 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // Make sure that all cache statuses are correct, e.g. after cached
            // files were removed, and match the playing state of the service
            if ((playlist != null)
            && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // For another screen's playlist, tracks are compared with AudioItem.empty()
                    // instead of the service's item.
                    boolean isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                        isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;
                            boolean isCurrentTrack =
                                item.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadedFlag(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if ((downloadEnabled)
                                && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                    && (!item.streamType.isLive())) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                || (state == CacheItem.CacheState.STREAMING))
                                && ((!isCurrentPlaylist)
                                || (!isCurrentTrack))) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // A stopped current track keeps its status and does not count as an
                            // update.
                            if (isCurrentPlaylist
                            && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flag and DOWNLOADED state are
                    // checked against the files; entries that already agree are skipped.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updatedObject) {
            // Rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            Boolean updated = (Boolean) updatedObject;
            if (!isCancelled()
            && (updated)
            && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Called by TrackInfoListener and TrackInfoErrorRunnable. This screen keeps no cache of track
    // info and its track info dialog shows no image, so these have nothing to do.
    void moveTrackInfoCacheToFront() {
    }

    void expireOlderTrackInfoCacheEntries() {
    }

    void loadTrackInfoImage() {
    }

    /** Receives the result of looking up stream info for an audio item. */
    static final class StreamInfoListener implements MetadataTask.Listener {
	
	/** The enclosing activity. */
	final Audio461568 outer;
	
	/** The audio item being looked up. */
	final AudioItem item;

	StreamInfoListener(Audio461568 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
		// showTrackInfo posts its work to the activity's handler before touching any dialog.
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onMetadataFailed(String dataSource, int errorType) {
		// keep the data source only for error types -3 and -1
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = dataSource;
		}
		// The dialog still opens, with the item's own title and description.
		onMetadataLoaded(ShoutcastMetadata.empty());
	}
    }

    /** Shows the track info dialog once the track info has been loaded. */
    static final class TrackInfoListener implements MetadataTask.Listener {
	
	final Audio461568 outer;
	final AudioItem item;

	TrackInfoListener(Audio461568 activity, AudioItem item) {
		this.outer= activity;
		this.item = item;
	}

	/**
	 * Fills the fields for a non-live item: title and description from the item, and artist, album
	 * and year from the metadata, blank when it is null. The stream block is left empty. Progress
	 * dialog 3 is then swapped for info dialog 2.
	 */
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
		outer.removeDialog(3);
		outer.moveTrackInfoCacheToFront();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.getArtist();
			outer.trackInfoAlbum = trackInfo.getAlbum();
			outer.trackInfoYear = trackInfo.getYear();
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoImage();
		outer.showingTrackInfo = true;
		outer.expireOlderTrackInfoCacheEntries();
		outer.showDialog(2);
	}
    }

    /** Shows the track info dialog with only the item's own title and description. */
    static final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio461568 outer;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio461568 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a lookup without metadata: only the item's title and description are
		// shown.
		outer.removeDialog(3);
		outer.moveTrackInfoCacheToFront();
		outer.expireOlderTrackInfoCacheEntries();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoImage();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
    }

    /** Tells the user that the track info could not be retrieved. */
    static final class NoTrackRunnable implements Runnable {
	
	final Audio461568 outer;

	NoTrackRunnable(Audio461568 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and explains with a toast; dialog 2 is not opened.
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
    }
}
