/*
 * Runs a playlist screen that lists tracks, drives playback through a bound AudioService and
 * handles downloads through an AudioCacheService that is both started and bound. In onStart it
 * binds both services and registers four local broadcast receivers: playback state, ringtone
 * results, playlist-manager results and cache changes. onStop saves, unbinds and unregisters them
 * again. The playlist is either built straight from resource arrays or, when expandable, loaded or
 * expanded by Audio461692_PlaylistManager, which hands the result back through a static
 * current-playlist slot plus a broadcast. The playlist field is read by the list adapter, the
 * service connection, the receivers and the background CacheStateTask. The track-info and
 * sound-setting flows keep their progress in fields across dialogs, permission prompts and the
 * system settings screen.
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
 * The activity is its own click listener, item-click listener and context-menu listener, which is
 * why refreshPlaylistAdapter passes this three times when it builds the adapter.
 */
public class Audio461692 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Base request code for the three sound targets: 1 sets a ringtone, 2 a notification sound and
     * 3 an alarm sound. onContextItemSelected, requestWritePermission and
     * onRequestPermissionsResult all use the same base plus 0, 1 or 2, so the three methods must
     * stay in step.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;
    /**
     * Request code for the system write-settings page. onActivityResult reacts only to this code,
     * then resumes the stored sound request with the storage-permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Suffix appended in getEventName to the lower-cased activity type, giving "audio_event".
     */
    private static final String EVENT_FILTER = "_event";

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry under one of these groups
     * with the row index as the item id, and onContextItemSelected switches on the group to choose
     * the action. The values are all distinct, so no two actions share a group.
     */
    static final int SET_RINGTONE = 1;
    static final int SET_NOTIFICATION_SOUND = 2;
    static final int SET_ALARM_SOUND = 3;
    static final int SHARE_ITEM = 4;
    static final int GROUP_TRACK_INFO = 6;
    static final int CACHE_AND_PLAY_ITEM = 11;
    static final int DOWNLOAD_ITEM = 12;
    static final int CANCEL_DOWNLOAD_ITEM = 13;
    static final int PLAY_TRACK = 14;
    static final int PLAY_STREAM_TRACK = 15;
    static final int PAUSE_ITEM = 16;
    static final int STOP_ITEM = 17;
    static final int PROGRESS_ITEM = 18;
    static final int REMOVE_CACHED_ITEM = 19;

    /**
     * Shared by every instance of the activity. isParentReachable asks it about this activity with
     * a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After onStop it can
     * still refer to the service while serviceBound is false, and updatePlayerUi in the next
     * onStart fills the UI from it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop or a disconnect. onStart checks it so
     * the cache service is not started and bound a second time while a connection exists.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The background pass that reconciles cache entries with files and with playback. The cache
     * receiver starts a new one only when none exists or the previous one has finished, and onStop
     * cancels and drops it.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState captures it from the live
     * view, onPrepareDialog reapplies it after setting the description, and showTrackInfo resets
     * it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2). showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. A non-null
     * value means a lookup is pending. It is saved as a Parcelable so that onCreate can resume the
     * lookup after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it
     * through this field, and showTrackInfo clears it when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * A URL compared by isNewHtml. When a live stream's URL equals this value, onPrepareDialog
     * skips the network lookup and shows the item with empty stream info. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio461692_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0 unless a pending
     * auto-play track takes precedence. Both paths clear it after use.
     */
    private boolean startFromBeginning;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh animation that arrived before the options menu
     * existed. onCreateOptionsMenu starts the animation when it is set. It is saved with the
     * instance state so the request survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its OK button and cancel listener clear it, and
     * onPrepareDialog leaves the view untouched when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list the screen shows. It can be replaced by the service's matching object on connect or
     * by a playlist loaded through the manager. The adapter, the service and CacheStateTask all
     * read it.
     */
    private Playlist playlist;
    private MetadataLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent color has not been read yet. onCreate fills it from the theme on the
     * first pass.
     */
    int accentColor = -1;
    /**
     * Holds the request code (1 to 3) of a waiting sound request, while pendingPermissionCode
     * holds the track position. Both are -1 when nothing is waiting. They carry the request across
     * the rationale dialog, the permission prompt and the settings screen.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionCode = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused by showToast, so repeated taps on the shuffle or repeat indicator replace the text of
     * one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls. applyToolbarColors recomputes both. The inactive tint,
     * normally a muted form of the active one, marks shuffle and repeat when they are off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * bindingInProgress is set when bindService is called and cleared only in onStop. Together
     * with serviceBound it stops onStart and playTrack from binding twice, and tells onStop
     * whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches for the context menu. onContextItemSelected checks them again, so an item
     * from a menu built under different settings does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The state the blinker's next tick will apply to the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the looper of the thread that
     * builds the activity. Track-info results are posted through it, so dialog changes happen on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever runs first with
     * both a service and a playlist consumes it: the connection callback or
     * refreshPlaylistAdapter. Either resets it to -1, so the track is requested at most once.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it takes the service from the binder and reconciles
     * playlists. An empty service list receives this screen's playlist. A service list for the
     * same playlist replaces the local one, so both share one object. A different playlist is left
     * alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder)service);
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons now that the service is known. Until
            // this point they may show the no-track state.
            updatePlayerUi();

            if (audioService != null) {
                // A paused track of this playlist makes the elapsed time blink, the same as a
                // Paused broadcast does later.
                if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service list gets this screen's playlist, so that play
                // commands sent later have a list to index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    // Adopting the service's object for the same playlist means the current index
                    // and playback state the service updates are the ones the adapter draws.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track from the launch intent takes precedence over startFromBeginning. Both
                // flags are cleared here so that a later reconnect does not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators use the saved preferences first, then the playlist, then the service,
            // as the two fallback getters decide.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. It selects the shared cache file first and only then
     * passes the second file name to mergeAndDeleteCache, so that call runs against an already
     * selected cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder)service);
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461692_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so the next onStart starts and binds the cache service again.
            audioCacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
     * while playback is paused. resetBlinker stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setTimeCurrent, so ticks before that lookup do
            // nothing.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying
     * holds, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeMilliSecs = audioService.getCurrentPosition();
                    // A value of -1 from getCurrentPosition means there is no position yet. The
                    // label then reads 0:00 instead of a formatted time.
                    if (timeMilliSecs != -1) {
                        seekBar.setProgress(timeMilliSecs);
                        setTimeCurrent(TimeFormatter.format(timeMilliSecs));
                    } else {
                        seekBar.setProgress(timeMilliSecs);
                        setTimeCurrent("0:00");
                    }

                    // Posting through the seek bar ties the loop to that view. After onStop nulls
                    // the field, the next run skips the update and does not repost.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio461692.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the key "material", whether a parent activity can be
        // reached from this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461692_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers and onStop unregisters all local receivers
        // through this one instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461692_activity_title);

        // The controls layout is inflated into the stub in place. setInflatedId(View.NO_ID) leaves
        // the inflated root with the id its own layout gives it instead of the stub's id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields only if not already set. Every control is null-checked, so
        // a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Several methods call recyclerView.getAdapter() without a null check, so the layout must
        // provide this list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full relayout of itself when only its items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is read from the theme once. Later it is passed to AppUtils.getAppName
        // for the fallback share text.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        boolean isShowingTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The keys here must match the ones written there
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation is resumed. isShowingTrackInfo is forced true, so
            // an expandable playlist below is loaded with a maximum age of 0.
            if (gettingTrackInfo != null) {
                isShowingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461692_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle finds the title view lazily and writes the text back into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start. A recreated activity gets the same
        // intent again and would otherwise start the same track once more.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // When the manager is not already loading or expanding, this decides the playlist's
        // source. Expandable resources go through the manager asynchronously, and the rest are
        // built here at once.
        if (!Audio461692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461692_track_types, R.array.Audio461692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted. When track info is being resumed, 0 is passed instead.
                loadPlaylist(isShowingTrackInfo
                        ? 0
                        : (24L * 60L * 60L * 1000L));
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It uses the saved shuffle and repeat modes and takes this class's name as its
                // playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461692/playlist_62";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio461692_track_files,
                        R.array.Audio461692_track_titles,
                        R.array.Audio461692_track_descriptions,
                        R.array.Audio461692_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleModeOrDefault();
                loadedExpander.repeatMode = getRepeatModeOrDefault();
                loadedExpander.playlistId = getClass().getName();

                playlist = loadedExpander.build();
                // The adapter shows the new list at once. The auto-play part of the refresh waits
                // until the service is connected.
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is already busy, a fresh start still works out whether the refresh
            // action and the manager path apply. After recreation those flags came from the bundle
            // instead.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio461692_track_types,
                        R.array.Audio461692_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Only an expansion in progress shows the refresh animation. If the menu does not
            // exist yet, startRefreshAnimation just records the request.
            if (Audio461692_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into a container from the layout. onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Color.WHITE is the signal to take the tint from the toolbar theme rather than from a
        // given color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * The argument is either Color.WHITE, meaning the active tint is derived from the toolbar
     * theme, or a color used directly. The inactive tint starts equal to the active one and
     * becomes a muted form of it when the theme attribute is set. Transport buttons and texts take
     * the active tint, and shuffle and repeat take the inactive one until their indicators are
     * updated.
     */
    private void applyToolbarColors(int index) {
        if (index == Color.WHITE) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, the previous active tint is kept; before any change
            // that is 0xDFFFFFFF.
            if (theme != 0) {
                activeIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else
            activeIconColor = index;

        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), activeIconColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeIconColor);

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int index, int bgColor) {
        // Only a non-white swatch colors the controls' background. The icons are then tinted from
        // bgColor, and a white bgColor falls back to the theme color inside applyToolbarColors.
        if (index != Color.WHITE) {
            toolbarColor = index;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(bgColor);
    }

    private static String getEventName() {
        // Lower-casing the literal and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + EVENT_FILTER;
    }

    @Override
    public void onStart() {
        // onStart's base call runs first, then the service binding and receiver registration
        // below.
        super.onStart();

        // The player type is re-read on every start, so a change made in the preferences applies
        // after returning to this screen.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stays true until onStop, so a connection that has not arrived yet does
        // not cause a second bindService.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The play intent here and the one in CACHE_AND_PLAY_ITEM both pass player type 0.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers these actions only within this app's process. The
            // filter covers state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The five answers Audio461692_PlaylistManager can broadcast: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!audioCacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts for a loaded cache, a finished download and a deleted file. Each
            // one redraws the list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the connection callback. If audioService survived an earlier onStop, the UI
        // is filled from it; otherwise the no-track state is shown.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-backed playlists the saved status picks the refresh. EXPANDED starts a fresh
        // expand, SAVED loads data up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // Saves the first fully visible row and playback position on every pause, so
        // restoreListScroll can bring the list back to the same place.
        savePlaylistState();
        // Paired with onRetainCustomNonConfigurationInstance, which sets the mark while a
        // configuration change recreates the activity.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved through the manager unless the manager is already saving or
        // expanding, so a save does not overlap those operations.
        if (playlistExpandable && !Audio461692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass. Dropping the reference lets the cache
        // receiver start a fresh one after the next onStart.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only after a bind was requested. Both flags reset so the next onStart binds
        // again.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Each receiver is unregistered and nulled, so onStart's null checks register it again on
        // the next start.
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

        unbindService(cacheServiceConnection);
        audioCacheBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these views makes progressUpdater stop reposting. It also makes setTrackTitle
        // look the title view up again and updatePlayerUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item if it exists and clears any pending request, so a later menu
        // creation does not start the animation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and clears the item being fetched, so the lookup is
        // not resumed and its dialog is not shown again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        // Drops the service reference, which onStop keeps.
        audioService = null;

        // Stops the blinker before the base class destroys the activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the info dialog is open. Otherwise the key is absent and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. The result comes back as PLAYLIST_EXPANDED, or as an
        // ERROR carrying ERROR_EXPANDING, and both stop the animation started at the end of this
        // method.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461692_PlaylistManager.class);
        // The static slot receives a playlist built only from these settings: file name, automatic
        // load mode, current modes and this class's name as id. The intent carries the four
        // resource array ids and the JSON file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461692/playlist_62";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.playlistId = getClass().getName();
        Audio461692_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461692_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461692_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461692_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461692_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461692_playlist.json");
        // Asks the manager to save the expanded list under Audio461692_playlist.json, the file
        // that loadPlaylist and the CACHE_AND_PLAY_ITEM reload intent read.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll. With a playlist and a service present it then handles pending auto-play.
     * The track plays only if the service is stopped, or paused on another playlist, so a paused
     * track of this playlist is never restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461692);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll is restored even when playlist is null, before the early returns below.
        restoreListScroll();

        if (playlist == null) {
            return;
        }

        if (audioService == null)
            return;

        // For example, with pendingAutoPlayTrack 3 and the service paused on another screen's
        // playlist, bStartPlayback becomes true and track 3 plays. If the service is paused on
        // this playlist, nothing plays and the 3 is still discarded.
        if (pendingAutoPlayTrack >= 0) {
            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean bStartPlayback = audioService.isStopped();
            if (!bStartPlayback && audioService.isPaused() && !isPlayingCurrentPlaylist)
                bStartPlayback = true;
            if (bStartPlayback)
                playTrack(pendingAutoPlayTrack);
            pendingAutoPlayTrack = -1;
        } else if (startFromBeginning) {
            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean bStartPlayback = audioService.isStopped();
            if (!bStartPlayback && audioService.isPaused() && !isPlayingCurrentPlaylist)
                bStartPlayback = true;
            if (bStartPlayback)
                playTrack(0);
        } else
            return;
        startFromBeginning = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in the local playlist first. It then needs both an adapter item at
     * that position and a service; without either it returns having only moved the index.
     * Otherwise it hands the playlist to the service, sends a play intent with the index, and
     * binds if needed so the connection callback refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;

        // The adapter item only confirms the position exists in what the list shows. The service
        // receives the index, not the item.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(position);
        }

        if (audioItem == null || audioService == null)
            return;

        // The service gets this screen's playlist before the play intent arrives, so the index
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartPending(false);

        // The action string comes from the service instance, and the intent targets that
        // instance's runtime class.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;    // Forces the title to be set again on the next UI update.

        // This path can run while no connection is bound. Binding with the play intent makes
        // onServiceConnected redraw the controls once the service is known.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * The file name is fixed rather than taken from this class, so any activity opening the same
     * name shares the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode is applied to the service and the local playlist when they exist. The indicator
        // is repainted and the mode name is stored under REPEAT_MODE with commit, a synchronous
        // write, so getSavedRepeatMode sees it immediately. A null or empty toast text shows
        // nothing.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the local playlist. Turning it off only records the mode;
        // no earlier order is restored here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's list is reshuffled only when it is not identical to the local one, or when
        // there is no local playlist. After onServiceConnected adopts the service's object, the
        // same list is therefore not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist != null
                            ? !servicePlaylist.isIdenticalTo(playlist)
                            : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Shuffle is stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // The playlist, the service or OFF are consulted only when getSavedRepeatMode returns
        // null. Because the saved read itself defaults to OFF, the stored preference decides
        // whenever preferences are available.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // Same order as for repeat: the saved preference, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private void restoreListScroll() {
        // Uses this activity's own preferences from getPreferences, separate from the shared file
        // getPrefs opens. A missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty list,
        // and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // The playback state name and current index are saved only when a playlist exists.
                // The list position is saved regardless.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either kept as a permanent action with a share icon or removed from
        // the menu entirely.
        if (showShareAction) {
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
        // Keeping refresh also captures refreshMenuItem, and an animation requested before the
        // menu existed starts now. Removing it nulls the field, so start and stop of the animation
        // become no-ops.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The return value comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries follow changes made
        // through the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItem = (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(menuItem);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItem;
                // default falls through to OFF, so any mode not listed checks the off entry.
                switch (getRepeatModeOrDefault()) {
                    default:
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(menuItem);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled;

        // Handled items return true. Shuffle items report false, so the base class also sees them.
        // Repeat items report false when there is no playlist.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the scroll position and then expands from resources through the
                // manager, which also shows the animation.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuItemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuItemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                } else
                    menuItemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                } else
                    menuItemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                } else
                    menuItemHandled = false;
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action. Without a service the item is
                // still reported as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuItemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                menuItemHandled = true;
                break;
            // When the service has a track loaded, the text is the now-playing text formatted into
            // listening_to, followed by the item URL if it is shareable. Otherwise the text comes
            // from buildNowPlayingText for the playlist's current item. An empty result falls back
            // to listening_to with the app name.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so only real now-playing text is
                    // formatted.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        shareText = nowPlayingText;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            // A space separates the URL only when some text precedes it. With
                            // empty text the URL stands alone.
                            shareText = shareText.length() > 0 ? shareText + " " : shareText;
                            shareText += currentItem.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                menuItemHandled = true;

            }
            break;
            default:
                menuItemHandled = false;
                break;
        }

        if (menuItemHandled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // The receivers, the seek bar, the transport buttons and CacheStateTask use this check to
        // leave alone a service that plays another playlist.
        return (
                (audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()))
        );
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the row index as its item id, and onContextItemSelected reads that id
        // back as the position.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // Track info is offered only when the row has an item; otherwise the header shows
                // a generic title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only where hasTelephony reports a phone radio.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            AudioItem cacheEntry = playlist != null ? playlist.getItem(index) : null;
            if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
                // A cached file offers removal, a queued or downloading one offers cancel, and any
                // other state offers both download choices. Without a bound cache service the
                // state counts as NONE.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
                if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
                    menu.add(REMOVE_CACHED_ITEM, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CANCEL_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CACHE_AND_PLAY_ITEM, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 is not a row
        // entry and goes to the base class, as do unknown groups.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    // With write-settings access the flow goes straight to the storage permission.
                    // Without it the settings page is requested first, and onActivityResult
                    // resumes with the storage step.
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_WRITE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION, position);
                    }
                }
                break;

            case SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // For a notification sound the code is REQUEST_WRITE_PERMISSION + 1 = 2,
                        // which later maps to RingtoneManager.TYPE_NOTIFICATION.
                        requestWritePermission(REQUEST_WRITE_PERMISSION + 1, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION + 1, position);
                    }
                }
                break;

            case SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_WRITE_PERMISSION + 2, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION + 2, position);
                    }
                }
                break;

            case SHARE_ITEM:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A per-item share uses buildNowPlayingText for that row, with the
                            // same app-name fallback as the menu's share item.
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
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
                break;

            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing dialog 3 runs onPrepareDialog, which starts the metadata lookup
                        // for gettingTrackInfo.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case CACHE_AND_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be fetched. The play intent carries
                    // the index, player type, playlist id, manager prefix and title, so playback
                    // can later be started for this playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Each call takes fresh request codes. With flag 0, an intent matching an
                        // existing PendingIntent's action, component and request code would return
                        // that existing one with its old extras.
                        int autoPlayPendingIntentRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461692_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio461692_PlaylistManager.createLoadIntent(this, "Audio461692_playlist.json");
                        // A second PendingIntent reloads the saved playlist file through the
                        // manager and travels inside the play intent as an extra.
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayPendingIntentRequestCode, intent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service gets the download call directly. Otherwise a
                            // DOWNLOAD intent with autoplay set carries the same URL and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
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

            case DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // A plain download without autoplay. The unbound fallback sends AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_ITEM:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case PLAY_TRACK:
                // PLAY_TRACK and PLAY_STREAM_TRACK both reach playTrack with the row position.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_STREAM_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_ITEM:
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only if this row is the current item of the playlist the service
                    // is playing. Any other row is ignored.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case STOP_ITEM:
                if ((audioService != null) && (playlist != null)) {
                    // Stop follows the same rule as pause: only the service's current row of this
                    // playlist.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case PROGRESS_ITEM:
                // Resets saved progress to 0. For the row the service is playing, the service also
                // seeks to the start. For any other row only the cache progress changes, which
                // requires a bound cache service. The list redraws only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistChanged = false;
                    boolean sameAsCurrent =
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position));
                    if (sameAsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case REMOVE_CACHED_ITEM:
                // Removes the cached file, directly through a bound service or with a DELETE
                // intent otherwise. The cache's DELETED broadcast then redraws the list.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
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
     * Stores the request code and position first, so the dialog callbacks and
     * onRequestPermissionsResult can find them. If storage access is already granted the sound is
     * set at once. Otherwise permission is requested, with a rationale dialog first when the
     * platform suggests one.
     */
    private void requestWritePermission(int requestCode, int position) {
        pendingPermissionIndex = requestCode;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog callback runs later, so it passes the stored
                                        // request code rather than the parameter.
                                        ActivityCompat.requestPermissions(Audio461692.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionIndex);
                                        break;

                                    // Declining or any other button drops the pending request.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionIndex = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button drops the request just
                                // like declining does.
                                pendingPermissionIndex = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_PERMISSION + 1:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_PERMISSION + 2:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionIndex = -1;
            pendingPermissionCode = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons go to the same listener, which tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults, which an interrupted request yields, counts as denied. The
        // pending fields are cleared after every result, including codes passed on to the base
        // class.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        pendingPermissionCode = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, int position) {
        // The pending fields stay set after OK, so onActivityResult can continue with the storage
        // permission once the settings page returns.
        pendingPermissionIndex = requestCode;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page opens for this app's package, so the user
                                // toggles access for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                Audio461692.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) there is no runtime write-settings check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from a metadata listener or the asset-failure path. It clears the lookup fields at
     * once. Then, on the handler's thread, it removes the progress dialog, fills the dialog fields
     * and shows dialog 2. Artist, album and year are always blanked, so only the title, stream
     * section and description can appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // The stream's current song title is shown under the item title, separated by
                    // a blank line. A null or empty ShoutcastMetadata shows the item title alone with no
                    // stream section.
                    if (streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            // For example, title "Song" and stream title "Live Set" give "Song", a
                            // blank line, then "Live Set".
                            trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 picks the offline string and any other value the online
                        // one. Listener counts, peak, maximum and bitrate each follow on their own
                        // line.
                        trackInfoShoutcast = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new item always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null input counts as not new. With lastBadHtml null, any non-null URL counts as new.
        boolean isNew;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        } else
            isNew = false;
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The managed-dialog system calls this only on the first showing of an id until
        // removeDialog, so dialog 3 is rebuilt after each lookup while dialog 2 is built once.
        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops recording the dialog and onPrepareDialog skips the next
                                // fill.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a lookup still running is cancelled. Once it has finished,
                        // showTrackInfo has already removed the dialog and cleared the field.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For id 2 it copies the stored fields into the
        // view, and for id 3 it starts the lookup.
        super.onPrepareDialog(id, dialog);

        TextView titleText;
        View titleLine;
        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;

        switch (id) {
            case 2:
                // After the dialog has been closed the flag is false, and the view is left as it
                // was.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section shows its heading, rule line and text only when its value
                // is non-empty; otherwise all three are hidden. The same three locals are reused
                // for each section.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                titleLine = trackInfoView.findViewById(R.id.artist_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoArtist);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoAlbum);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoYear);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoShoutcast);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. Applied
                        // earlier, it would be measured against the old content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Picks a metadata source by item kind. Live streams query stream metadata unless
                // the URL equals lastBadHtml. Assets are read through a file descriptor. Other
                // items use the remote task. Every path ends in showTrackInfo, which removes the
                // progress dialog.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        if (isNewHtml(audioItem.url)) {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            // A skipped stream lookup still shows the dialog, with empty stream
                            // metadata and no stream section.
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.url;
                                // An asset path gets the playlist folder as a prefix. For example,
                                // folder "music" and url "song.mp3" give "music/song.mp3". A
                                // missing or empty folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later turn of
                    // the handler rather than during its own preparation.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings page resumes the stored request only if access is now
        // granted and both pending values are set. Otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionIndex != -1) && (pendingPermissionCode != -1)) {
                    requestWritePermission(pendingPermissionIndex, pendingPermissionCode);
                }
            } else {
                pendingPermissionIndex = -1;
                pendingPermissionCode = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        boolean has;
        // A missing TelephonyManager counts as telephony being present. Otherwise PHONE_TYPE_NONE
        // means the device has no phone radio.
        if (manager == null)
            has = true;
        else {
            int phoneType = manager.getPhoneType();
            has = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return has;
    }

    private void setRingtone(int position, int type) {
        // Checks, in order, external storage, a playlist, a valid item, that the item is not a
        // live stream, and, for ringtones, that telephony exists. The first failure shows a toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work itself runs in SetRingtoneService, which receives the item,
                            // the playlist folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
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

    private static boolean isExternalStorageMounted() {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // The title comes first, then the non-empty values among album, artist and year in
        // parentheses separated by commas. For example, title "Song", album "Album" and artist
        // "Band" give "Song (Album, Band)". A shareable URL follows after a space. Without a title
        // the bare URL is used, and the result is always formatted into listening_to.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = !((album == null) || (album.length() == 0));
                boolean hasArtist = !((artist == null) || (artist.length() == 0));
                boolean hasYear = !((year == null) || (year.length() == 0));
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isUrlShareable()) {
                    nowPlayingText = nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText;
                    nowPlayingText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        // View ids select the action. The same id values drive the menu handler, so R.id.stop is
        // handled in both places.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they move the local index and redraw the list.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatModeOrDefault()) {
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

    private void startRefreshAnimation() {
        // Without the menu item, the request is stored in startProgressPending and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is cleared even when no menu item exists, so a later menu creation
        // will not start the animation.
        startProgressPending = false;
    }

    private void updatePlayerUi() {
        // Looks up the seek bar on each call and returns if the layout has none. If the service
        // plays this playlist, the bar's maximum, position, times, title and buttons follow the
        // service. Otherwise the controls reset to the no-track state, blinking stops and the list
        // redraws.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed from the service when the view was dropped, as after
                // playTrack or onStop, when no status is stored, or when it shows no_track. A
                // custom status such as an error message stays.
                if (((trackTitleView == null) || (statusText == null)) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeMilliSecs = audioService.getCurrentPosition();
                // A position of -1 means none yet, so the bar and label show 0 and 0:00. The
                // duration uses the same -1 rule.
                if (timeMilliSecs != -1) {
                    seekBar.setProgress(timeMilliSecs);
                    setTimeCurrent(TimeFormatter.format(timeMilliSecs));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                timeMilliSecs = audioService.getDuration();
                if (timeMilliSecs != -1)
                    setTimeTotal(TimeFormatter.format(timeMilliSecs));
                else {
                    setTimeTotal("0:00");
                }

                // Only a playing track starts the one-second progressUpdater loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else
                seekBar.setProgress(0);

            // A new listener is attached on each call. Only drags by the user seek, and only while
            // this playlist is playing, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long validityInMillisecs) {
        // Asks the manager to load the JSON file if it is no older than the given age. The answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.action.LOAD",
                null, this, Audio461692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461692_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", validityInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.action.SAVE",
                null, this, Audio461692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461692_playlist.json");
        // The playlist goes into the manager's static slot before SAVE starts, because the intent
        // itself carries only the file name.
        Audio461692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and only when the service is on this playlist;
        // otherwise play is shown. When both buttons exist, exactly one is visible.
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only tints it active. Other modes reset to
            // the shuffle icon with the inactive tint.
            switch (state) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode state) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat
            // icon, tinted inactive and active respectively.
            switch (state) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. The toast is created once and reused for later
        // messages.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String text) {
        // The view is looked up once and then cached in the field.
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored in statusText even if the view is missing, so it is saved with the
        // instance state and compared later against no_track.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void resetBlinker() {
        // Does nothing until the time label has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cache service knows a local file for this path and it exists on disk.
    private boolean isCachedFilePresent(String path) {
        // Null or empty names count as absent without touching the disk. Other names resolve
        // against the cache service's directory.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    private void resetSeekBar() {
        // Unlike updatePlayerUi, this reuses a cached seek bar and looks one up only when the
        // field is null.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Carries the service's position and playback state into a freshly loaded playlist, then makes
     * it the service's playlist. Callers assign the field before calling, so this.playlist and the
     * parameter are the same object. If the service holds a different list that the loaded one is
     * not the same playlist as, it returns without touching the service.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the loaded list's item at that
                    // index is the service's current item. Otherwise the current item is looked up
                    // in the loaded list, first as an item and then by URI, and -1 means it was not
                    // found.
                    if ((index == -1) ||
                            !AudioItem.areSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service's index is 4 but the loaded list holds
                            // that track at 6, the item check fails, indexOf finds 6, and the
                            // loaded list's current index becomes 6.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The playback state is copied even when the lists are identical, so the adapter
                // draws the service's state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever a service and a playlist exist and the early return was not taken,
            // including when the service had no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type for analytics; getEventName lower-cases the same word.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService's result and error broadcasts while registered between onStart
     * and onStop.
     */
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
     * Handles the manager's answers. LOADED and EXPANDED both adopt the list in the manager's
     * static slot with the screen's current modes, reconcile it with the service and refresh the
     * list. LOADED also saves it back and redraws the player, while EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service against the
                // old playlist. A service with no playlist counts as matching.
                boolean isServicePlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the field is replaced, because their fallbacks
                // consult the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio461692_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Saving passes the adopted list, with its modes and index, back to the
                    // manager's slot and file.
                    savePlaylist();

                    if (isServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        // A paused track of the adopted playlist makes the elapsed time blink, the
                        // same as on connect.
                        if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to building the list again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio461692_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (isServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio461692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for text that names no
                    // PlaylistStatus constant. Only an expansion error affects the UI, by stopping
                    // the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the list. LOADED also starts a reconciliation pass,
            // unless one is still running.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheStateTask == null || cacheStateTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheStateTask = new CacheStateTask();
                cacheStateTask.activity = Audio461692.this;
                cacheStateTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so another
            // screen's playback does not change this screen's controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name, and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlinker();
                        // A stop clears a real title to an empty string but leaves no_track as it
                        // is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing rebuilds the whole player UI, which also starts the progress
                        // loop.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the elapsed time blinking.
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows reflect playback state, so any state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service reports the new position in milliseconds; 0 is used when the
                    // extra is absent.
                    int level = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(level);
                    setTimeCurrent(TimeFormatter.format(level));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";    // Don't override the previous playback state.
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot and kept in statusText, so updatePlayerUi
                // does not overwrite them until the status is cleared.
                String errorText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background. It fixes cache entries whose downloaded flag or state
     * disagrees with the files on disk or with the service's playback. When done, it redraws the
     * list if anything changed and the task was not cancelled. The activity field must be set
     * before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio461692 activity;

        @Override
        protected final void onPostExecute(Object isChanged) {
            Boolean changed = (Boolean)isChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Reads the activity's fields from a background thread. The loop checks isCancelled on
            // each item, so onStop's cancel stops it between items.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() is what each row
                    // is compared against instead of the service's current item.
                    AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameAsCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is dropped when caching is off or the file
                                    // is gone. For example, caching on but a missing file gives
                                    // setDownloadedFlag(url, false).
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A PLAYING or STREAMING entry that is not the service's
                                // current track of this playlist is reset to STOPPED.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !sameAsCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (playingPlaylist && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and state are repaired. Play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
