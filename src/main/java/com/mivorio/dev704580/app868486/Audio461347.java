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
import android.graphics.Color;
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu, and every transport button
 * in the music controls routes its clicks to onClick, so this one class receives all user input
 * for the list.
 */
public class Audio461347 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each group id selects an action in onContextItemSelected, while the menu item id carries the
     * track position. The ringtone, notification and alarm values are also used as permission
     * request codes, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_EXTERNAL_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and a fixed style key.
     */
    private static MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Until the
     * connection arrives, every action that needs the service is skipped or deferred.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected of the cache connection and its disconnect or onStop.
     * onStart uses it to decide whether to start and bind the cache service again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one CacheStateTask is started at a time. AudioCacheServiceReceiver creates a new one
     * only when none exists or the last one has finished, and onStop cancels it and clears it.
     */
    private CacheStateTask cacheTask;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the texts shown by dialog 2. fetchTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is non-null only from the context menu choice
     * until fetchTrackInfo or a cancel clears it, and it is saved under "GettingTrackInfo" so a
     * recreated screen restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The metadata task started by onPrepareDialog(3). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and fetchTrackInfo clears it once a result arrives.
     */
    MetadataTask currentTask;
    /**
     * URL of the last live stream whose metadata came back as ShoutcastMetadata.empty().
     * hasNewStatus compares against it, so dialog 3 shows the plain title for that stream instead
     * of querying it again.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from the track type and file arrays, or restored from the bundle. When true,
     * the list comes from the playlist manager and is saved in onStop and reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once the service and the playlist are both
     * available. Both serviceConnection and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu. It stays null until onCreateOptionsMenu keeps that
     * action, so startRefreshing records a deferred request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshing runs before the menu exists. onCreateOptionsMenu then starts the
     * indicator, and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners reset it,
     * and it is saved so the scroll offset is captured only while the dialog is open.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's list in PlaylistManagerReceiver, and it stays null
     * until one of the load paths fills it.
     */
    private Playlist playlist;
    private MetadataLoader cacheListener;
    /**
     * Looked up again on every updatePlayerUi call and set to null in onStop, so the progress
     * runnable and the receivers skip it while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached label for the track title. Setting it to null, as onStop and playTrack do, also makes
     * updatePlayerUi replace the title with the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Cached here because setPlayPauseVisible toggles these two buttons on every state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate computes it. It is passed to AppUtils.getAppName for share text.
     */
    int appAccentColor = -1;
    /**
     * A value of -1 means nothing is pending. These two fields carry the requested sound type and
     * the track across the write-settings screen, the rationale dialog and the permission
     * callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Default tint until applyColors finds a theme colour or is given a toolbar accent.
     */
    private int accentColor = 0xDFffffff;
    /**
     * Muted tint for the shuffle and repeat indicators in their inactive state. applyColors
     * derives it from accentColor.
     */
    private int defaultTint = 0xDFffffff;
    /**
     * serviceBound follows the connection callbacks. bindRequested records that bindService was
     * called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so a disabled action does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted by fetchTrackInfo and onPrepareDialog run on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once by serviceConnection or refreshList, whichever finds both the service and a
     * playlist first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference that is read here. The rest of
            // this class checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called before the playlists are reconciled, so a service already playing this list
            // shows its position and title right after binding.
            updatePlayerUi();

            // A service found paused on this list starts the blink on the current-time label, the
            // same way a Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The two playlists are reconciled only when both exist. A null local playlist leaves
            // the service untouched until the manager broadcasts a loaded list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance, so the list shows its current index and playback state instead of
                    // a freshly built copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Zeroing startIndex and clearing the restore state keeps the service
                        // from jumping to a remembered position of a track from an earlier
                        // session.
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // The adapter is switched to the service's list too, otherwise the rows
                        // would keep drawing the discarded instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Tell the service this is the playlist we want to play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // Handle any requested automatic playback
                if (autoPlayTrack >= 0) {
                    // Runs only when a playlist is present. Without one, the request stays in
                    // autoPlayTrack or autoPlayPending until refreshList installs a list while the
                    // service is bound.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Called after the connection, because getShuffleMode and getRepeatMode can fall back
            // to the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds to the download cache. The service is also started in onStart, so it keeps running
     * after this binding is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first, then passes the file named after this activity
            // to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461347_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheListener is cleared along with the flag.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Runs while playback is paused. Each tick flips the current-time label, and stopBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skips when the label has not been looked up yet, such as before setCurrentTime first
            // runs.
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

    /**
     * Polls the service once per second while it plays. It stops rescheduling when the service
     * stops playing, when audioService is null, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service returns -1 when it has no position. The seek bar then gets -1, which
                // a ProgressBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar's own queue, so it runs on the UI thread. A call to
                    // updatePlayerUi while this is pending can queue a second copy of the
                    // runnable.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        // The base class sets the content view through setContentView(), so views looked up below
        // come from audio_main.
        super.onCreate(state);

        // All service, cache and playlist broadcasts in this screen go through this in-process
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461347_activity_title);

        // Load layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music_controls layout. With View.NO_ID the inflated root
        // keeps the id from that layout instead of being renamed.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if missing and wired to this activity's onClick. A missing
        // view is skipped, so layouts without some controls still work.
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

        // Used afterwards without null checks in playTrack, updatePlayerUi and the receivers, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // All items are sized the same and do not need to be re-measured
        recyclerView.setHasFixedSize(true);

        // use linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not yet computed.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        boolean fetchingInfo = false;
        // Keys read here match those written in onSaveInstanceState. Strings that were never saved
        // come back null and numbers come back as their defaults.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            // A non-null item means a track info fetch was running when the state was saved.
            // fetchingInfo then makes the playlist load below use a max age of 0.
            if (pendingItem != null) {
                fetchingInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461347_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Restores the refresh indicator state. startProgressWhenReady lets
            // onCreateOptionsMenu restart the indicator on the recreated menu.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

            statusText = state.getString("StatusText");
            // statusText is what setTrackTitle last showed. Showing it again keeps the title
            // stable until the service connects and updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        int trackToPlay = -1;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start (state == null), so a rotation does not
        // replay the auto-play request.
        if (intent != null && state == null) {
            trackToPlay = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If this is set, ignore the saved track, and just play the track
        autoPlayTrack = trackToPlay;
        // Pending-play state is not carried across recreation, so only an explicit AutoPlayTrack
        // extra can start playback from here.
        autoPlayPending = false;

        // Set up the playlist
        if (!Audio461347_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so this screen decides the source itself: expandable lists are
            // loaded from the saved file, and static ones are built straight from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio461347_track_types,
                    R.array.Audio461347_track_files);
            if (playlistExpandable) {
                // The playlist is expandable, load the local version (if it exists)
                //  and expand later
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info is shown or being fetched, 0 is sent
                // instead. The value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = 0;
                if (!showingTrackInfo && !fetchingInfo) {
                    // If not showing track info, we can allow a delay loading the playlist
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Static playlist, load it now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same file name, modes and playlist id as in expandPlaylist, so a static list and
                // an expanded list built by this screen carry the same id.
                expander.fileName = "Audio461347/playlist_42";
                expander = expander.fromResources(this,
                        R.array.Audio461347_track_files,
                        R.array.Audio461347_track_titles,
                        R.array.Audio461347_track_descriptions,
                        R.array.Audio461347_track_types);
                // The shuffle and repeat modes come from preferences first, so a static list
                // starts with the modes the user last picked.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                // A static list is installed in the adapter at once. An expandable list arrives
                // later through PlaylistManagerReceiver, which calls refreshList itself.
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so playlist stays null until its
            // broadcast arrives. playlistExpandable is recomputed only on a fresh start, since
            // otherwise it came from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio461347_track_types,
                        R.array.Audio461347_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is busy working, show progress
            if (Audio461347_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startProgressWhenReady,
                // and the indicator starts when the menu is created.
                startRefreshing();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is recorded once per creation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE tells applyColors to take the accent from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the real accent.
        applyColors(Color.WHITE);
    }

    /**
     * Sets accentColor and defaultTint, then tints every music control with them. Shuffle and
     * repeat get the muted defaultTint, which the indicator updates replace with accentColor for
     * active modes.
     */
    private void applyColors(int accent) {
        // White works as a marker for "use the theme". If there is no toolbar theme either,
        // accentColor keeps its previous value, which starts as 0xDFffffff.
        if (accent == Color.WHITE) {
            // Check for automatic theming
            final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            accentColor = accent;
        }
        // defaultTint equals accentColor unless a toolbar theme exists, in which case it becomes
        // the theme's muted form of the accent.
        defaultTint = accentColor;
        final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            defaultTint = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(accentColor);
        }
        TextView currentLabel = (TextView)findViewById(R.id.time_current);
        if (currentLabel != null) {
            currentLabel.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Drawn with the inactive tint here. updateShuffleIndicator and updateRepeatIndicator
        // switch to accentColor when their mode is on.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalLabel = (TextView)findViewById(R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // A white swatch leaves the controls' background as it is, but applyColors still runs with
        // the given accent.
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControlContainer
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlContainer != null) {
                musicControlContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accent);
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
        return getString(R.string.Audio461347_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventKey() {
        // Lowercasing "Audio" gives the key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and a fixed style key.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity uses these class names to work out which screens count as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a preference changed on another screen applies when this
        // one returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // PLAYER_TYPE is sent as 0. The bind uses BIND_AUTO_CREATE, so the service is created if
        // it is not running yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers exactly one instance.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Playback broadcasts cover state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores all of them unless the service is playing this screen's
        // list.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcasts cover loaded, not loaded, saved, expanded and error, all
        // handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service may not be connected yet. In that case this shows the "no track" state, and
        // onServiceConnected calls it again once the binding arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
        // triggers a new expansion, and a SAVED status reloads the saved file with a 24-hour max
        // age.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461347_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

        // Stores the first fully visible row together with the playlist's playback state and
        // current index, before the screen may be stopped.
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

        // An expandable list is saved when the screen stops, unless the manager is still saving or
        // expanding, so an unfinished list does not overwrite that work.
        if (playlistExpandable) {
            if (!Audio461347_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any cache state queries in progress
        if (cacheTask != null) {
            // Cancelled so the background task does not keep reading the playlist and the cache
            // service after the bindings below are dropped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when bound or when a bind was requested. bindRequested is reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheBound is cleared so the next onStart starts and binds the cache service again.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // All four receivers are unregistered and their fields set to null, matching the
        // registrations in onStart.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updatePlayerUi looks the views up again. Because titleView is null,
        // it also refreshes the title from the service.
        titleView = null;
        seekBar = null;

        // The refresh indicator is collapsed and any deferred start is dropped while the screen is
        // stopped.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {

        // A running metadata task is cancelled so it does not later post dialog changes to a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        // The blink timer is stopped and the service reference dropped before the base class tears
        // down.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change. onPause resets
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. onCreate uses its presence to restart
        // the progress dialog's work.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View infoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (infoScroller != null) {
                trackInfoScrollY = infoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags restore the refresh action and the indicator state after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as
     * Audio461347_playlist.json. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * indicator runs until then.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.mivorio.dev704580.app868486.Audio461347.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio461347_PlaylistManager.class);
        // The list built here has the same file name, modes and id as this screen's list but no
        // resource arrays. It is handed to the manager through setCurrentPlaylist before the
        // intent starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461347/playlist_42";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.playlistId = getClass().getName();
        Playlist backdoorList = expander.build();
        Audio461347_PlaylistManager.setCurrentPlaylist(backdoorList);
        // The manager gets resource ids rather than loaded arrays, and reads the files, titles,
        // descriptions and types itself.
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461347_track_files);
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461347_track_titles);
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461347_track_descriptions);
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461347_track_types);
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                "Audio461347_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist.
        managerIntent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managerIntent);
        // Shows progress until PLAYLIST_EXPANDED or an expansion error calls stopRefreshing.
        startRefreshing();
    }

    /**
     * Installs or updates the adapter with the current playlist, scrolls to the saved row, then
     * carries out any auto-play request that is still waiting for the playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed for each of the first three constructor arguments, along with
            // the row layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio461347));
        } else {
            // Reusing the adapter keeps the RecyclerView state and only swaps in the new list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Always start at last position
        restoreListPosition();

        // Should we start playing now that we've refreshed?
        if (playlist != null) {
            // Without a bound service the requests stay pending, and onServiceConnected acts on
            // them once the binding arrives.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Playback is replaced only when the service is stopped, or paused on a
                    // different list. For example, with the service paused on this same list and
                    // autoPlayTrack 3, nothing plays, but autoPlayTrack is still reset to -1.
                    boolean requestedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !requestedPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean requestedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !requestedPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Don't touch any playing service, we don't have a request
                    return;
                }

                // We've handled any postponed actions,
                //  make sure next time around we bail early.
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) during a layout change, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the local list, hands the list to the service and starts
     * playback through a PLAY intent carrying the track index. Starting the service, rather than
     * only binding it, keeps playback going after this screen unbinds.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        // The item comes from the adapter. If the adapter is missing or has no item at that
        // position, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackPosition);
        }
        if (trackItem == null) {
            return;
        }
        if (audioService != null) {
            // Tell the service this is the playlist we want to play
            audioService.setPlaylist(playlist);
            // Zeroing startIndex and clearing the start-pending state keeps the service from
            // resuming a position remembered for another track.
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                    trackPosition);
            startService(playIntent);
            // Clearing titleView makes updatePlayerUi load the new track's now-playing text
            // instead of keeping the old title.
            titleView = null;
            // If the connection is not up yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A private preferences file for the repeat and shuffle modes. It is separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences("com.mivorio.dev704580.app868486" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores the
     * mode name under REPEAT_MODE. A toast is shown only when toastText is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the local list and then to the service's list, reshuffling each as
     * needed, and stores the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once. Switching back to SEQUENTIAL
            // only changes the mode field here.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A null local playlist counts as not identical, so the service list is reshuffled
                // in that case.
                boolean samePlaylist = playlist != null
                        ? servicePlaylist.isIdenticalTo(playlist)
                        : false;
                // When isIdenticalTo holds, the service list keeps the order playlist.shuffle()
                // produced instead of being shuffled a second time.
                if (!samePlaylist) {
                    // Only reshuffle if the order is not shared with the current playlist
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Preferences take priority. getSavedRepeatMode returns null only when getPrefs gives null,
     * and only then do the playlist, the service and OFF follow in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            // Get playlist setting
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
     * Same order as getRepeatMode: saved preference first, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // Get playlist setting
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
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Get global setting
            String repeatString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that matches no enum constant makes valueOf throw
            // IllegalArgumentException. With nothing stored, the OFF default is used.
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Get global setting
            String shuffleString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same as the repeat read. An unknown stored name throws, and nothing stored gives
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, so "listIndex" does not clash with
        // the mode keys.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls to the row saved by saveListPosition, or to 0 on first use.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Only fully visible rows count. When none is fully visible, NO_POSITION is stored as
            // 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // The playback state name and current index are written next to the list
                        // position on each pause.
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
        // When sharing is on, the share item is forced into the toolbar as an action with the
        // share icon. Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh action exists only for expandable lists. Holding its MenuItem lets
        // startRefreshing and stopRefreshing expand and collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is started now.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry for the current mode each time the menu opens. Any mode other
        // than SEQUENTIAL ticks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS tick their own entries. Every other mode, OFF included,
                // ticks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        // Repeat one
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        // Repeat all
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        // Repeat off
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text is taken from the first source available: the service's now-playing
            // text plus the item URL when the URL may be shared, then the current item of the
            // local list, then the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track string is skipped. For example, now-playing
                    // text "Song" with a shareable URL gives the listening_to text for "Song", a
                    // space and the URL.
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isUrlShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += trackItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when nothing is loaded in the service but the local list has a current
                    // track.
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // With no text from either source, the share names the app instead.
                if (text.length() == 0) {
                    String appName = AppUtils.getAppName(this, appAccentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList scrolls back to the
                // same row once the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through a service intent rather than a direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so super.onOptionsItemSelected also receives the shuffle
                // items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items are applied only when a playlist exists. Otherwise handled stays
            // false and the item goes to the base class.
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

            case R.id.goto_current_track:
                // The goto_current_track item only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a local playlist exists and the service holds the same
     * playlist. Most UI updates and receivers check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so no action can carry a position outside the
        // list.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry uses its action as the group id and the track position as the item id.
            // onContextItemSelected reads both back.
            menu.add(
                    CONTEXT_MENU_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a phone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(
                    CONTEXT_MENU_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(
                    CONTEXT_MENU_NOTIFICATION,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(
                    CONTEXT_MENU_ALARM,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // The cache entries depend on state. A cached file gets a delete entry, a queued or
            // downloading file gets a cancel entry, and anything else gets "download and play"
            // plus "download".
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position stored as the item id is read back. NO_POSITION goes to the base class.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                // For the ringtone, notification and alarm actions, write-settings access is
                // checked first. If it is allowed, the storage permission is checked next,
                // otherwise the system settings screen is opened and onActivityResult resumes with
                // code 50.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWritePermission(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWritePermission(CONTEXT_MENU_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWritePermission(CONTEXT_MENU_ALARM, index);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // The share text comes from buildListeningText, and errors are shown as
                    // toasts. The chooser starts only when an intent was built.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String text = buildListeningText(trackItem);
                            if (text.length() == 0) {
                                String appName = AppUtils.getAppName(this, appAccentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Uses the bound cache service directly when possible. Otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts it.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only remote tracks that are not live streams can be downloaded
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.FROM_URI",
                                    trackItem.url);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            // Queues a download together with a PendingIntent that plays the track through
            // AudioService, so playback can start once the download completes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only remote tracks that are not live streams can be downloaded
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                        PendingIntent pendingIntent = null;
                        // Every PendingIntent here gets its own request code from
                        // RequestCodes.next(). Android treats PendingIntents that differ only in
                        // extras as the same, so reusing a code would replace an earlier one.
                        int req = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev704580.app868486.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                                index);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYER_TYPE",
                                0);
                        // The play intent names the playlist by id and manager prefix, and carries
                        // the title when it is not empty.
                        if (currentPlaylist != null) {
                            intent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461347_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.TITLE",
                                    trackTitle);
                        }
                        // The play intent also carries a service PendingIntent for a manager load
                        // of Audio461347_playlist.json.
                        Intent loadIntent
                                = Audio461347_PlaylistManager.createLoadIntent(
                                this, "Audio461347_playlist.json");
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        // Flags are 0, so an existing PendingIntent with the same request code and
                        // intent would be returned instead of a new one.
                        pendingIntent = PendingIntent.getService(this, req, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.url, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, a DOWNLOAD intent carries
                                // AUTOPLAY true and the PendingIntent.
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev704580.app868486.extra.FROM_URI",
                                        trackItem.url);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev704580.app868486.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            // Shown when getService returns null, in which case no download is
                            // queued.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Cancelling needs the bound cache service. Without it nothing is done.
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
            }
            break;

            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // The item is stored first, because onPrepareDialog(3) reads pendingItem
                        // to choose and start the metadata task.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case CONTEXT_MENU_PLAY: {
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_MENU_EXTERNAL_PLAY: {
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_MENU_RESET: {
                // Resets the stored progress of a track. If it is the current track of the playing
                // list, the service also seeks to 0. The rows are redrawn only when something was
                // reset.
                boolean repeatStop = false;
                if (audioService != null && playlist != null) {
                    // For the current track the service is told not to jump to a remembered start
                    // position, and the cache progress for its URL is zeroed too.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        repeatStop = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        repeatStop = true;
                    }
                    if (repeatStop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_STOP: {
                if (audioService != null) {
                    // Stop and pause take effect only for the current track of the list the
                    // service is playing.
                    if (playlist != null && isPlayingCurrentPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_PAUSE: {
                if (audioService != null) {
                    if (playlist != null && isPlayingCurrentPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // The bound cache service deletes directly. Otherwise a DELETE intent
                        // naming the URL is started.
                        if (audioCacheService != null) {
                            // No need to start intent service
                            audioCacheService.deleteCachedFile(trackItem.url);
                        } else {
                            Intent removeIntent
                                    = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            removeIntent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.FROM_URI",
                                    trackItem.url);
                            startService(removeIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its action did nothing.
        return true;
    }

    /**
     * Records the request, then asks for storage permission with a rationale dialog when Android
     * says one should be shown. If the permission is already granted, the ringtone is set at once
     * and the pending values are cleared.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the context menu constant as the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio461347.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any button other than OK, including the negative one, clears
                                    // the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs now. Codes other than the three sound
            // types do nothing.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showChoiceDialog(
            String message,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Cancel by
        // back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Each sound type acts only when the first result is granted. An empty result array,
            // as on a cancelled request, does nothing.
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to confirm, then opens the system screen where this package can be allowed to
     * modify system settings. The result comes back as request code 50.
     */
    private void requestWritePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before API 23 (Android M) there is no runtime check for this, so writing is assumed to
        // be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Receives a metadata result and shows it. It clears the task and the pending item, then on
     * the handler's thread replaces the progress dialog with the info dialog filled from the item
     * and the stream statistics.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastMetadata streamInfo) {
        // Cleared before posting, so a late cancel of dialog 3 finds no task to cancel.
        currentTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // Compared by reference with the shared empty value. A null or empty result leaves
                // only the item title and no statistics.
                if (streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
                    String termination = System.getProperty("line.separator");
                    String details = "";
                    // With a song title the text becomes the item title, a blank line and the
                    // song. For example, "Radio" and "Song" give "Radio", an empty line, then
                    // "Song".
                    if (streamInfo.getSongTitle().length() > 0) {
                        details += item.title + termination;
                        String url = streamInfo.getSongTitle();
                        details += termination + url;
                    } else {
                        details += item.title;
                    }
                    String shoutcast = "";
                    // Any non-zero status reads as online. The lines after it add current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    int status = streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                    shoutcast += getString(status);
                    int serverListeners = streamInfo.currentListeners;
                    String currentListeners
                            = getString(
                            R.string.metadata_current_listeners,
                            serverListeners,
                            streamInfo.uniqueListeners);
                    shoutcast += termination + currentListeners;
                    int peakListeners = streamInfo.peakListeners;
                    String peakListenersText
                            = getString(
                            R.string.metadata_peak_listeners,
                            peakListeners);
                    shoutcast += termination + peakListenersText;
                    int maxListeners = streamInfo.maxListeners;
                    String maxListenersText
                            = getString(
                            R.string.metadata_max_listeners,
                            maxListeners);
                    shoutcast += termination + maxListenersText;
                    int bitrate = streamInfo.bitrate;
                    String bitrateText
                            = getString(
                            R.string.metadata_bitrate,
                            bitrate);
                    shoutcast += termination + bitrateText;
                    trackInfoTitle = details;
                    trackInfoShoutcast = shoutcast;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // These are always empty here, so onPrepareDialog hides the artist, album and year
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Resetting the offset makes a newly opened dialog start at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                hasNewStatus(item.url);
            }
        });
    }

    private boolean hasNewStatus(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 inflates a new content view each time it is created and keeps it in
            // trackInfoView for onPrepareDialog and the scroll save.
            case 2: {
                // Get a reference to the layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // use our custom view
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                // The OK button and cancelling both clear showingTrackInfo.
                dialog = builder.create();
            }
            break;

            case 3: {
                // Dialog 3 is an indeterminate progress dialog. The work starts in
                // onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. That also clears pendingItem and
                        // removes the dialog, so it is built fresh next time.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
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

        switch (id) {
            // Each section of the info view is shown with its heading and divider only when its
            // text is non-empty, and hidden with View.GONE otherwise. Reused views are set both
            // ways.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title and description, might need to reset if the
                    //  views are being re-used
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced with the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the new text has been laid
                            // out. An earlier scrollTo could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Chooses the metadata source by item kind: live streams use the stream metadata
                // task, assets are read from an AssetFileDescriptor, and anything else uses the
                // remote task. Every path ends in fetchTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String trackUrl = item.url;
                        // A stream that gave empty metadata before is not queried again, and its
                        // info shows at once with the plain title.
                        if (hasNewStatus(trackUrl)) {
                            MetadataTask.Listener listener
                                    = new MetadataTask.Listener() {
                                public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                                    // The stream URL is recorded on an empty result, so the next
                                    // request for it takes the shortcut above.
                                    if (streamInfo == ShoutcastMetadata.empty()) {
                                        // Remember the failing address so it is not queried again
                                        lastBadHtml = item.url;
                                    }
                                    fetchTrackInfo(item, streamInfo);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            currentTask = task;
                            task.execute(new String[]{trackUrl});
                        } else {
                            fetchTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                                fetchTrackInfo(item, streamInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            currentTask = task;
                            try {
                                String itemUri = item.url;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and url "a.mp3" open "audio/a.mp3". A null or
                                // empty folder leaves the url as it is.
                                String basePath = playlist != null ? playlist.folder : null;
                                String file = itemUri;
                                if (basePath != null && !"".equals(basePath)) {
                                    file = basePath + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and fetchTrackInfo runs with null, so the dialog still shows the
                                // title and description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            fetchTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // Nothing is pending, so the progress dialog is removed instead of waiting for
                    // a result that will never come.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Code 50 is the return from the write-settings screen. If access is now allowed and a
            // request is pending, the flow continues with the storage permission. Otherwise the
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the item and its type, then asks SetRingtoneService
     * to install the track as the given RingtoneManager type. Each failed check shows a toast
     * naming the sound type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (hasExternalStorage()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    // Live streams cannot be installed as a sound.
                    if (trackItem.streamType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhone = this.hasPhoneService();
                    // Without a phone only the ringtone type is refused. Notification and alarm
                    // sounds still go to the service.
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder used to resolve asset
                        // paths, and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM",
                                trackItem);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types used here have names. Any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean hasExternalStorage() {
        // Storage counts as present only when it is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text as the title followed by whichever of artist, album and year are
     * non-empty, in parentheses and joined by commas, then the URL when it may be shared, all
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem trackItem) {
        String text = "";
        String trackTitle = "";
        if (trackItem != null) {
            trackTitle = trackItem.title;
        }
        if (trackItem != null && trackTitle != null && trackTitle.length() > 0) {
            boolean hasArtist = false;
            String artist = "";
            String album = "";
            String year = "";
            artist = trackItem.artist;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            boolean hasAlbum = false;
            album = trackItem.album;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            boolean hasYear = false;
            year = trackItem.year;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            text = trackItem.title;
            // For example, title "Song", artist "A", no album and year "2001" give "Song (A,
            // 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (trackItem.isUrlShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += trackItem.url;
            }
        } else {
            // Without a title, the item URL alone is used, if there is one.
            if (trackItem != null) {
                String trackFile = trackItem.url;
                if (trackFile != null && trackFile.length() > 0) {
                    text = trackItem.url;
                }
            }
        }
        String listening = getString(R.string.listening_to, text);
        return listening;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and starts the current index, or 0 when
            // there is no playlist. PLAYER_TYPE is 0, as in onStart.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(
                            "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                            index);
                    playIntent.putExtra(
                            "com.mivorio.dev704580.app868486.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send service intents, and the UI updates when the STATE_CHANGED
                // broadcast comes back.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local selection moves and the rows are redrawn, without touching
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Pick the previous track without affecting the audio service
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Pick the next track without affecting the audio service
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                Playlist.ShuffleMode setting = getShuffleMode();
                if (setting == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle
                    String shuffleString = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleString);
                } else {
                    // Off
                    String shuffleString = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleString);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode setting = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (setting) {
                    case OFF: {
                        // Repeat single
                        String repeatString = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatString);
                    }
                    break;

                    case ONE_TRACK: {
                        // Repeat all
                        String repeatString = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatString);
                    }
                    break;

                    case ALL_TRACKS: {
                        // Repeat off
                        String repeatString = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatString);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    private void showToast(final String toastString) {
        if (toastString == null || toastString.length() <= 0) {
            return;
        }
        // The Toast is created once and its text replaced on later calls, so repeated taps reuse
        // one toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastString);
            toast.show();
        }
    }

    private void startRefreshing() {
        // Expanding the refresh item's action view shows progress. Without the menu item the
        // request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is missing or plays another list, the controls are reset to "no track"
        // and the rows are redrawn, so none stays marked as playing.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Reset the list so we don't show a
            //  playing track after the service closes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Values are filled in only for a loaded track. The duration is used as the seek bar
        // maximum.
        if (audioService.isTrackLoaded()) {
            int total = audioService.getDuration();
            seekBar.setMax(total);
            // The title is replaced only when it has not been set yet or still reads no_track, so
            // a status or error text shown earlier is kept.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // A duration of -1 shows 0:00 as the total time.
            total = audioService.getDuration();
            if (total != -1) {
                setTotalTime(TimeFormatter.format(total));
            } else {
                setTotalTime("0:00");
            }
            // Starts the once-a-second progress updates while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on every call. Dragging seeks the service only when it plays this
        // list, but the time label always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button appears only while the service is playing this list.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Starts a manager LOAD of the saved playlist file with the given max age in milliseconds. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent
                = new Intent(
                "com.mivorio.dev704580.app868486" + ".Audio461347.PlaylistManager.action.LOAD",
                null,
                this,
                Audio461347_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580" + ".app868486.PlaylistManager.extra.FILENAME", "Audio461347_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704580" + ".app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent
                = new Intent(
                "com.mivorio.dev704580" + ".app868486.Audio461347.PlaylistManager.action.SAVE",
                null,
                this,
                Audio461347_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580" + ".app868486.PlaylistManager.extra.FILENAME", "Audio461347_playlist.json");
        // The list is handed over through setCurrentPlaylist before the SAVE intent starts. The
        // intent carries only the file name.
        Audio461347_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean nowPlaying) {
        boolean isPlaying = false;
        // Shows pause only when asked to and the service plays this list. In every other case play
        // is shown.
        if (nowPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable tinted with the accent. Any other mode resets the
            // icon and the muted tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon. OFF and unknown modes use the muted tint, and
            // ALL_TRACKS and ONE_TRACK use the accent.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // Each label setter looks its view up once and caches it. A layout without the view is
        // ignored.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText always mirrors what was last shown, even when the view is missing. It is
        // saved across recreation and compared against no_track elsewhere.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void stopBlink() {
        // Does nothing until the time label has been looked up. When it runs, the label is left
        // visible, since a blink can stop while it is hidden.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts a freshly loaded list into the service and keeps the service's position. Both callers
     * set playlist to freshList first, so the identity check below compares the service list with
     * the fresh list itself.
     */
    private void syncServicePlaylist(Playlist freshList) {
        if (audioService == null || freshList == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        // With no service list, the reconciliation is skipped, but the fresh list is still
        // installed below.
        if (serviceList != null) {
            Playlist.verify();
            // Only carry over the track position if the service is playing
            //  a different list with the same content.
            if (!serviceList.isIdenticalTo(playlist)) {
                // A service list unrelated to the fresh one is left alone, and the method returns
                // before installing anything.
                if (!serviceList.isSamePlaylist(freshList)) {
                    // Totally unrelated playlists, leave the service alone
                    return;
                }
                // The service's own index is trusted only while freshList's item there is the item
                // the service reports as current. Otherwise the running item is searched for, first
                // as an item and then by its URI.
                int position = serviceList.getCurrentIndex();
                if (position == -1
                        || !AudioItem.areSameTrack(freshList.getItem(position), audioService.getCurrentItem())) {
                    // Don't depend on invalid index
                    AudioItem runningItem = audioService.getCurrentItem();
                    // When the service has no current item, position becomes -1 and the fresh
                    // list's index is left unchanged.
                    if (runningItem != null) {
                        // Search in the playlist for the instance running
                        position = freshList.indexOf(runningItem);
                        if (position == -1) {
                            position = freshList.indexOfUrl(runningItem.url);
                        }
                    } else {
                        position = -1;
                    }
                }

                // If we found this item in the current playlist,
                //  move it to the proper position.
                if (freshList.isValidIndex(position)) {
                    // For example, if the running item sits at index 4 of the fresh list, the
                    // fresh list is moved to index 4.
                    freshList.setCurrentIndex(position);
                }
            }
            // The fresh list takes over the service's playback state, so the rows show whether it
            // is playing or paused.
            freshList.playbackState = audioService.getPlaybackState();
        }
        // This step is also reached when the service holds no playlist, so the fresh list is
        // installed then too. startIndex is zeroed so the switch does not seek to a position
        // carried over from the old list.
        audioService.setPlaylist(freshList);
        audioService.startIndex = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts by comparing the action against each expected action string
     * in turn. Loaded and expanded lists replace the playlist, a missing saved file triggers an
     * expansion, and errors may stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = "com.mivorio.dev704580.app868486" + ".Audio461347.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String intentAction = intent.getAction();
            if (action.equals(intentAction)) {
                // Get the playlist and track currently playing
                boolean playlistPlaying = false;
                // Computed before the playlist is replaced, because the comparison must use the
                // list the service was playing. A service with no list counts as playing this one.
                if (audioService != null) {
                    playlistPlaying
                            = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes are read before the swap and put on the new list, so a reload keeps
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist freshRss = Audio461347_PlaylistManager.getCurrentPlaylist();
                if (freshRss != null) {
                    playlist = freshRss;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service's position is carried into the new list first, then the adapter
                    // is refreshed with the result.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again straight away.
                    savePlaylist();

                    // playlistPlaying can be true only when audioService was non-null, since it
                    // starts false.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list starts the blink, the same as
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else {
                action = "com.mivorio.dev704580.app868486" + ".Audio461347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                if (action.equals(intentAction)) {
                    // No saved playlist to load, expand the playlist
                    expandPlaylist();
                } else {
                    action = "com.mivorio.dev704580.app868486" + ".Audio461347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                    // Same as the loaded case, but without the save, since the expand intent asked
                    // for one, and without the player UI update. The indicator is stopped even
                    // when no list was returned.
                    if (action.equals(intentAction)) {
                        // Get the playlist and track currently playing
                        boolean playlistPlaying = false;
                        if (audioService != null) {
                            playlistPlaying
                                    = audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist);
                        }

                        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                        Playlist freshRss = Audio461347_PlaylistManager.getCurrentPlaylist();
                        if (freshRss != null) {
                            playlist = freshRss;
                            playlist.repeatMode = currentRepeatMode;
                            playlist.shuffleMode = currentShuffleMode;
                            syncServicePlaylist(playlist);

                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (playlistPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Playlist is expanded, stop the refresh indicator
                        stopRefreshing();
                    } else {
                        action = "com.mivorio.dev704580" + ".app868486.Audio461347.PlaylistManager.broadcast.PLAYLIST_SAVED";
                        // A SAVED broadcast needs no action. Only ERROR is looked at further.
                        if (!action.equals(intentAction)) {
                            action = "com.mivorio.dev704580" + ".app868486.Audio461347.PlaylistManager.broadcast.ERROR";
                            if (action.equals(intentAction)) {
                                String error
                                        = intent.getStringExtra(
                                        "com.mivorio.dev704580" + ".app868486.PlaylistManager.extra.STATUS");
                                if (error != null) {
                                    // valueOf throws for a status string that matches no constant.
                                    // Only an expansion error stops the refresh indicator, and the
                                    // other errors are ignored.
                                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                                    switch (status) {
                                        case ERROR_SAVING:
                                            break;

                                        case ERROR_LOADING:
                                            break;

                                        case ERROR_EXPANDING:
                                            stopRefreshing();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheStateTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast starts a check only when no earlier task is running. Every
            // broadcast, LOADED, DOWNLOADED or DELETED, redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheStateTask();
                cacheTask.activity = Audio461347.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we are not displaying the current playlist,
            //  ignore the broadcast
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the state name, which valueOf turns back into a PlaybackState.
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra(
                        "com.mivorio.dev704580.app868486.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and resets the time to 0:00.
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        // When stopped, the title is cleared to an empty string unless it already
                        // reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing reloads duration, position and title through updatePlayerUi, which
                    // also restarts the progress runnable.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED moves the seek bar and the time label to the position sent.
                    // A missing extra counts as 0.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev704580.app868486.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTime(positionString);
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. While the service is stopped, a non-empty
                // text is replaced with an empty title unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track changes
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra(
                        "com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's current state,
     * for each track of this playlist on a background thread. It returns a Boolean telling
     * onPostExecute whether any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the receiver before execute. The task reads the playlist and both services
         * through this activity.
         */
        Audio461347 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is not available, hasFile stays false everywhere below, so every
                // downloaded flag is cleared. For example, a record marked downloaded becomes not
                // downloaded.
                boolean keepCachedOnly = CacheSettings.isStorageAvailable();
                // With auto-download on, records left QUEUED are downloaded again.
                boolean streamQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Don't clear the state of an active stream or download
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem runningItem = null;
                    if (playlistPlaying) {
                        runningItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder from
                        // AudioItem.empty() stands in as the running item.
                        runningItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel stops it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isRunning = item.isSameTrack(runningItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem dataItem = activity.audioCacheService.getItem(uri);

                                // A record marked downloaded keeps the flag only while its named
                                // file exists. Otherwise the flag is cleared.
                                if (dataItem.downloaded) {
                                    boolean hasFile = false;

                                    if (keepCachedOnly) {
                                        hasFile = (activity.audioCacheService != null
                                                && dataItem.fileName != null
                                                && dataItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    }

                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in the DOWNLOADED state without the flag gets the
                                    // flag back if the file exists, or drops to NONE if it does
                                    // not.
                                    if (dataItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (keepCachedOnly) {
                                            hasFile = (activity.audioCacheService != null
                                                    && dataItem.fileName != null
                                                    && dataItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                        }

                                        if (hasFile) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Handle stale Queued and Playing items
                                CacheItem.CacheState cacheState = dataItem.state;
                                // Only downloadable, non-live items are queued again.
                                if (streamQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Invalid state unless this is the running track
                                    if (!playlistPlaying || !isRunning) {
                                        // A PLAYING or STREAMING record that is not the running
                                        // track of the list being played becomes STOPPED.
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Synchronize the current track and status
                            if (playlistPlaying && isRunning) {
                                // The running track's record is set to STREAMING or PLAYING while
                                // the service plays, or PAUSED while it is paused. A stopped
                                // service leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, clear status of stale downloads
                    int count = activity.playlist.size();
                    // Without the service, only the file checks run. Playback states are left
                    // untouched because nothing reports which track is running.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem dataItem = activity.audioCacheService.getItem(uri);

                                if (dataItem.downloaded) {
                                    boolean hasFile = false;

                                    if (keepCachedOnly) {
                                        hasFile = (activity.audioCacheService != null
                                                && dataItem.fileName != null
                                                && dataItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    }

                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (dataItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (keepCachedOnly) {
                                            hasFile = (activity.audioCacheService != null
                                                    && dataItem.fileName != null
                                                    && dataItem.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                        }

                                        if (hasFile) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread after the background pass. The rows are redrawn only when a
            // record changed and the task was not cancelled.
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
