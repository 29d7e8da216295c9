/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onCreate either builds the playlist at once from resource
 * arrays or, when Playlist.isExpandable says so, asks Audio461341_PlaylistManager to load, expand
 * and save it, with results arriving as local broadcasts. onStart binds both services and
 * registers four receivers; onStop saves the playlist, unbinds and unregisters them, and the next
 * onStart repeats the setup. The playlist field is shared with the service: isSamePlaylist and
 * isIdenticalTo checks decide when one side adopts the other's instance, and service broadcasts
 * feed updatePlaybackUi, the one-second progress runnable and the pause blinker. Ringtone-style
 * actions go through write-settings and storage permission steps that carry their request in
 * pendingAction and pendingActionArg; track info uses progress dialog 3 to start a metadata task
 * and dialog 2 to show its result.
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
 * Also the click target for every control button (handled in onClick) and the PlaylistAdapter's
 * row-tap and row-context-menu callbacks, so the adapter in refreshPlaylistAdapter is built with
 * this activity passed three times.
 */
public class Audio461341 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Fields
    int appAccentColor = -1;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be up; it is saved and restored, and
     * when true at creation onCreate asks loadPlaylist for a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog, reset to 0 each time new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for dialog 2; they are filled by loadTrackInfo or the
     * non-live metadata callback, saved across recreation, and an empty or null value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 shows; a non-null value
     * restored from state makes onCreate take the manager's loaded playlist so an asset path can
     * still be built, and it is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    MetadataTask trackInfoTaskRef;
    /**
     * Compared by isNewHtml with a live item's URL; when they match, dialog 3 skips the Shoutcast
     * request and shows empty metadata. Saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * At most one cache sync runs: AudioCacheServiceReceiver starts a new task only when this is
     * null or finished, and onStop cancels and clears it.
     */
    private PlaylistCacheSyncTask cacheTask;
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays; true routes the
     * playlist through the manager service (load, expand, save), false builds it locally in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay track is set, the next service connection or adapter refresh
     * starts track 0 and clears the flag.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * The refresh item whose action view is expanded to show progress; null until the menu is
     * created or when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Group id of the sound action waiting on permission (1 ringtone, 2 notification, 3 alarm),
     * also used as the permission request code; -1 means nothing waits.
     */
    private int pendingAction = -1;
    /**
     * Playlist position that the waiting sound action applies to; -1 means none. Both pending
     * fields are cleared on every refusal, cancel or completion.
     */
    private int pendingActionArg = -1;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the text on
     * screen rather than queue new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value that applyControlColors replaces with the toolbar theme's control color; the
     * shuffle and repeat icons use it for their on state.
     */
    private int controlColor = -536870913;
    /**
     * Muted variant of controlColor used for the shuffle and repeat icons in their off state.
     */
    private int accentColor = -536870913;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as set here only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set when bindService is requested so a second onStart before onServiceConnected does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * True between the cache service connecting and onStop or its disconnect; onStart binds the
     * cache service only when this is false.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the activity's thread and used to move metadata callbacks onto it before touching
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    //endregion

    private boolean serviceBound = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingDownload;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once both the service and playlist are ready, then reset to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    private int backgroundColor;
    /**
     * Last text given to setTrackTitle, saved and restored; several checks compare it with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Reconciles the activity's playlist with whatever the service already holds, then applies any
     * autoplay or reload request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceReference; the result is checked
            // for null before it is used below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar and buttons match the service before
            // the playlist is reconciled.
            updatePlaybackUi();
            if (audioService != null) {
                // A service already paused on this playlist resumes the blinking time display that
                // marks the paused state.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // See if anyone else changed the playlist
                Playlist pl = audioService.getPlaylist();
                // An empty or missing service playlist takes ours. Resetting startIndex
                // and the reload flag keeps the service from reloading over it.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(pl)) {
                    // The same playlist is already in the service, so the activity adopts the
                    // service's instance to share its current index and state, and the adapter is
                    // pointed at it.
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // An autoplay index takes priority over a reload; either way reloadPending ends
                // false, and both wait for a non-null playlist and service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Icons are refreshed after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference itself stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; on connect it selects the shared cache file and
     * then has the service merge and delete the cache file named after this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461341_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    /**
     * Each tick toggles the current-time view, producing a blink while playback is paused; it is
     * started on the Paused state and stopped by resetBlink and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    /**
     * Updates the seek bar and current-time text from the service and reposts itself one second
     * later only while the service is playing, so it stops on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int cpos = audioService.getCurrentPosition();
                // A position of -1 is the service's unknown value and is shown as 0:00.
                if (cpos != -1) {
                    seekBar.setProgress(cpos);
                    setCurrentTime(TimeFormatter.format(cpos));
                } else {
                    seekBar.setProgress(cpos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker with the "material" parent name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461341_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen, restores saved state, and then either builds the playlist locally or
     * starts or waits on the playlist manager; services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461341_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) keeps the id declared by
        // the inflated layout's root instead of replacing it, and a null inflation result hides
        // the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) { viewStub.setVisibility(View.GONE); }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them; each lookup
        // is null-checked since the layout may lack a control.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it skips a full relayout on them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the info dialog or its fetch was in progress at save time; it makes
        // the playlist load below ignore the one-day age limit.
        boolean trackInfoPending = false;

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // Restoring happens before the playlist is built, because showingTrackInfo and
        // gettingTrackInfo steer which load is started.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461341_PlaylistManager.getLoadedPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is written straight back to the title view so the text
            // survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay extra is read only on a fresh launch; on recreation the bundle is non-null,
        // so a rotation does not replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so that on a fresh create only autoPlayTrack can start playback.
        reloadPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // reaches PlaylistManagerReceiver.
        if (!Audio461341_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461341_track_types, R.array.Audio461341_track_files);

            // Expandable playlists come back asynchronously; needRefreshAction keeps the refresh
            // item in the menu for them.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; a one-day maximum age unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class name as its id, and goes
                // straight into the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio461341/playlist_37";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio461341_track_files, R.array.Audio461341_track_titles, R.array.Audio461341_track_descriptions, R.array.Audio461341_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                Playlist p = expander.build();

                playlist = p;
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh launch during manager work the flags are computed again; on recreation
            // the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461341_track_types, R.array.Audio461341_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress while expansion runs; if the menu is not built yet the
            // request is deferred through startProgressWhenReady.
            if (Audio461341_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The -1 argument makes applyControlColors resolve the control color from the toolbar
        // theme.
        applyControlColors(-1);
    }

    /**
     * Sets the colors of the control strip. A controlColor of -1 takes the control color from the
     * toolbar theme and, if no theme attribute exists, keeps the previous value; any other value
     * is used as given.
     */
    private void applyControlColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                this.controlColor = ThemeUtils.getControlColor(themedContext);
            }
        }
        else {
            this.controlColor = controlColor;
        }

        // The accent equals the control color unless a toolbar theme exists, in which case it
        // becomes the muted variant that off-state icons use.
        accentColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getMutedColor(themedContext, this.controlColor);
        }

        // Play, pause, prev, next and both time and title texts get the control color; shuffle and
        // repeat start in the muted accent and are switched to the control color by
        // updateShuffleIcon and updateRepeatIcon when on.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) { iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN); }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) { iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN); }
        TextView txv = (TextView)findViewById(R.id.track_title);
        if (txv != null) { txv.setTextColor(this.controlColor); }
        txv = (TextView)findViewById(R.id.time_current);
        if (txv != null) { txv.setTextColor(this.controlColor); }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) { iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN); }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) { iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN); }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) { iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) { iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        txv = (TextView)findViewById(R.id.time_total);
        if (txv != null) { txv.setTextColor(this.controlColor); }
    }

    /**
     * A backgroundColor of -1 leaves the control strip's background unchanged; the control color
     * is always passed on to applyControlColors, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyControlColors(controlColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service if it is neither bound nor binding, starts and binds the cache
     * service, and registers each local receiver whose field is null; the null fields are the
     * marker that onStop has unregistered them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while a first is still connecting.
        if (!serviceBound == true && !serviceBinding == true) {
            serviceBinding = true;
            // Player type 0 is passed to the service in the bind intent, the same value sent with
            // play requests.
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            // This will create the service if necessary
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The same intent both starts and binds the cache service.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts for loaded, downloaded and deleted entries all go to
        // AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any connection callback, so until the service connects it shows the no-track
        // state.
        updatePlaybackUi();
    }

    /**
     * For expandable playlists, acts on the status the manager persisted: EXPANDED triggers a
     * fresh expansion and SAVED reloads with a one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461341_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Stores the list scroll position, and the playlist's state and current track, in the
     * activity's own preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds both services, unregisters every receiver and clears cached views so the next
     * onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio461341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Including serviceBinding releases a bind that was requested but had not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheServiceConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping titleView and seekBar makes setTrackTitle and updatePlaybackUi fetch them again
        // after restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any metadata task, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfo = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fetch, dialog text, scroll position, menu progress flags and status
     * text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461341_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461341/playlist_37";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist p = expander.build();
        // The shell playlist, with file name, modes and id, is handed over through the manager's
        // static slot because the intent carries only resource ids and the file name.
        Audio461341_PlaylistManager.setLoadedPlaylist(p);

        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461341_track_files);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461341_track_titles);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461341_track_descriptions);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461341_track_types);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461341_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list itself, which is why the
        // EXPANDED handler does not save it again.
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the scroll
     * position, and then settles a pending autoplay or reload.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461341));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Playback starts only if the service is stopped, or paused on a different playlist; for
        // example autoPlayTrack 2 with the service paused on this playlist leaves it paused, and
        // autoPlayTrack still becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (reloadPending) {
                Playlist p = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else { return; }

            // Reached only after the autoplay or reload branch, so the early return leaves
            // reloadPending untouched when neither applied.
            reloadPending = false;
        }
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; others start that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index even without a service, then, only when the adapter has
     * an item there and the service is present, hands the whole playlist to the service and sends
     * its play action with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) { playlist.setCurrentIndex(position); }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so a missing adapter means
        // nothing is played.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives the activity's instance and a reset startIndex and start flag,
            // so it plays the requested index instead of resuming its own.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // Not bound yet: bind with the same intent and let onServiceConnected refresh the
            // controls; otherwise refresh them now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
     * mode name under REPEAT_MODE and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and the service's playlist, reshuffling on
     * SHUFFLE, then updates the icon and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled a second time only when isIdenticalTo says it
                // differs from the local one, or when there is no local playlist.
                if (playlist != null ? !pl.isIdenticalTo(playlist) : true) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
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
     * Preferences win; because loadRepeatMode defaults a missing key to OFF, the fallbacks to the
     * playlist, the service and finally OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Mode preferences live in a file shared by name, separate from the activity-level preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Reads the position from the activity's own preferences; 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION) { pos = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, keeps share as an always-shown action when enabled, keeps refresh only
     * when needRefreshAction is set, and replays a deferred progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before showRefreshAction, which expands it only when it is
        // non-null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem sub1;
        Playlist.ShuffleMode shuffleMode;


        // Playlist mode menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selected = R.id.shuffle_mode_off;

                shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        selected = R.id.shuffle_mode_off;
                        break;
                    default:
                        selected = R.id.shuffle_mode_on;
                        break;
                }

                sub1 = subMenu.findItem(selected);
                if (sub1 != null) {
                    sub1.setChecked(true);
                }
            }
        }


        // Repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selected = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selected = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                }

                sub1 = subMenu.findItem(selected);
                if (sub1 != null) {
                    sub1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles menu commands; handled stays false for unmatched ids and the shuffle items, so those
     * also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a loaded track the share text is the now-playing text (skipped when it
                // equals no_track) plus the URL if shareable; otherwise the playlist's current
                // item is formatted; empty text falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrlShareable()) {
                        if (shareText.length() > 0) { shareText += " "; }
                        shareText += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = buildShareText(item1);
                }
                // buildShareText wraps its text in listening_to, so this fallback mainly serves
                // the service branch.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor)); }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only when a playlist exists; without one they go on to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * False when either the service or the local playlist is missing; otherwise it reports
     * isSamePlaylist against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                result = playlist.isSamePlaylist(p);
            }
        }
        return result;
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Out-of-range positions or a missing playlist leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) { return; }
        AudioItem item = playlist.getItem(itemPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio, as hasPhoneRadio judges it.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without a bound cache service the state counts as NONE, so the download choices
            // appear.
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches row menu choices by group id, with the row position carried in the item id; -1
     * ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) { return super.onContextItemSelected(item); }
        boolean refresh = false;

        Intent i;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound actions first need write-settings access; with it,
                    // requestRingtoneAction goes on to the storage permission check, and without
                    // it the settings prompt runs and onActivityResult resumes the action.
                    if (canWriteSettings()) {
                        requestRingtoneAction(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares one row's formatted text, or shows an error toast when the playlist or item
            // is missing.
            case 4:
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem _item = playlist.getItem(position);
                        if (_item != null) {
                            String shareText = buildShareText(_item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        gettingTrackInfo = _item;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                        // fetch for gettingTrackInfo.
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PendingIntent that plays this row through AudioService is
            // handed to the cache service, which fires it once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null && _item.isDownloadable() && !_item.streamType.isLive()) {
                        // Each PendingIntent built here gets its own request code from
                        // RequestCodes.next().
                        int newRequestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = _item.title;
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461341_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads the saved playlist file travels with
                        // the play intent.
                        Intent plIntent = Audio461341_PlaylistManager.createLoadIntent(this, "Audio461341_playlist.json");
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, newRequestCode, intent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent carrying the same URL and autoplay
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(_item.url, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", _item.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null && _item.isDownloadable() && !_item.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(_item.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", _item.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        audioCacheService.cancelDownload(_item.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // Rewind: the playing current track seeks to 0 and its saved progress is reset; for
            // any other row only the saved progress is reset, and the rows are redrawn when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem _item = playlist.getItem(position);
                    if (_item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(_item.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",_item.url);
                            startService(cacheIntent);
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
     * Stores the pending action, then asks for storage permission if needed, with an explanation
     * dialog when Android advises one; with permission already granted the sound is applied at
     * once and the pending state is cleared.
     */
    private void requestRingtoneAction(int requestId, int action) {
        pendingAction = requestId;
        pendingActionArg = action;

        // requestId doubles as the permission request code, so onRequestPermissionsResult can map
        // 1, 2 and 3 back to the sound type.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Audio461341.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                pendingAction = -1;
                                pendingActionArg = -1;
                                break;

                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingAction = -1;
                                pendingActionArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingActionArg = -1;
                    }
                };

                // OK in this dialog requests the permission with pendingAction as the code; cancel
                // or back clears the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogClickListener, dialogCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission has already been granted
            switch (requestId) {
                // Here action is the playlist position, passed to applySound with the matching
                // RingtoneManager type.
                case 1:
                    applySound(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(action, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingAction = -1;
            pendingActionArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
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
     * Request codes 1 to 3 apply the matching sound type to pendingActionArg when the first result
     * is granted; the pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Check which request we're responding to
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingActionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingActionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingActionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingActionArg = -1;
    }


    /**
     * Stores the pending action and asks the user to allow system-settings writes; OK opens the
     * system screen for this package with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettings(int requestId, int action) {
        pendingAction = requestId;
        pendingActionArg = action;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        pendingAction = -1;
                        pendingActionArg = -1;
                        break;

                    default:
                    case DialogInterface.BUTTON_NEUTRAL:
                        pendingAction = -1;
                        pendingActionArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingActionArg = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClickListener, dialogCancelListener);

    }


    /**
     * Android 6.0 (API 23) and later ask Settings.System.canWrite; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }


    /**
     * Result path for live streams: clears the task and item references, then on the handler's
     * thread swaps progress dialog 3 for dialog 2 filled from the metadata.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        trackInfoTaskRef = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty metadata is compared by reference, so only the
                    // ShoutcastMetadata.empty() instance counts as no data.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example "Station" and "Song" give "Station", an empty line,
                        // then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream block: online or offline status, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the playlist item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastHtml; with lastHtml null any non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress); other ids, including the 1 shown when
     * an asset cannot be opened, come from the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Stored so onPrepareDialog can fill the sections and onSaveInstanceState can read
                // the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by OK or cancel clears showingTrackInfo so
                            // it is not reopened after rotation.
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
                        // Cancelling progress cancels a running task and forgets the item; with no
                        // task the dialog is left to close alone.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 gets each section filled or hidden; dialog 3 starts the metadata fetch for
     * gettingTrackInfo, so showing dialog 3 is what begins loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txv;
                if (trackInfoView != null) {
                    txv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txv.setText(trackInfoTitle);
                        } else {
                            txv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider line and text share one visibility, decided
                    // by whether its string is non-empty.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    txv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (txv != null) {
                            txv.setText(trackInfoArtist);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    txv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (txv != null) {
                            txv.setText(trackInfoAlbum);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    txv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (txv != null) {
                            txv.setText(trackInfoYear);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (txv != null) {
                            txv.setText(trackInfoShoutcast);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    txv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (txv != null) {
                            txv.setText(trackInfoDescription);
                            txv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restored scroll is posted so it runs after the dialog lays
                                // out its text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams query Shoutcast metadata only when isNewHtml says the URL is new;
                // otherwise they go straight to loadTrackInfo with empty metadata.
                if (item.streamType.isLive()) {
                    if (isNewHtml(item.url)) {
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata si) {
                                loadTrackInfo(item, si);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(item.url);
                    } else {
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-live items show only the title, an optional song title and the
                    // description; the callback posts the dialog swap to the handler's thread.
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        public void onMetadataLoaded(final ShoutcastMetadata si) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        String newline = System.getProperty("line.separator");
                                        if (si.getSongTitle().length() > 0) {
                                            trackInfoTitle = item.title + newline + newline + si.getSongTitle();
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the APK's assets, under the playlist folder when one
                    // is set; for example folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTaskRef = task;
                        try {
                            String assetName = item.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException x) {
                            x.printStackTrace();
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showDialog(1);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URL by a RemoteMetadataTask.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(Audio461341.this, R.string.error_unknown_problem, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    /**
     * Request 50 returns from the write-settings screen: if access is now granted and an action
     * waits, it goes on to the storage step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingActionArg != -1) {
                    requestRingtoneAction(pendingAction, pendingActionArg);
                }
            }
            else {
                pendingAction = -1;
                pendingActionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }


    /**
     * groupId holds the playlist position; requires mounted external storage, a valid non-live
     * item and, for ringtones only, a phone radio, then passes the item, folder and type to
     * SetRingtoneService.
     */
    private void applySound(int groupId, int setType) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(groupId)) {
                    item = playlist.getItem(groupId);
                }

                if (item != null) {
                    if (!item.streamType.isLive()) {
                        boolean phoneRadioAvailable = hasPhoneRadio();
                        if (phoneRadioAvailable || setType != RingtoneManager.TYPE_RINGTONE) {
                            // The service reports back through SetRingtoneService broadcasts that
                            // SetRingtoneReceiver listens for.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(startIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeLabel = getSoundLabel(setType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getSoundLabel(setType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int soundType) {
        String typeLabel;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
        }

        return typeLabel;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Formats a row for sharing as title, then artist, album and year in parentheses when present,
     * then the URL if shareable; for example "Song" with artist "A" and album "B" becomes "Song
     * (A, B)".
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null  && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // desc holds the item's year, which is the third value in the parentheses.
                String desc = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDesc = desc != null && desc.length() > 0;
                if (hasArtist || hasAlbum || hasDesc) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDesc) {
                            text += ", " + desc;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasDesc) {
                            text += ", " + desc;
                        }
                    }
                    else if (hasDesc) {
                        text += desc;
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
                // With no title the text is just the URL, or empty when there is none.
                String link = item.url;
                if (link != null && link.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }


    /**
     * Routes control-strip clicks by view id; transport buttons need a bound service, while prev
     * and next can also move the local index without one.
     */
    @Override
    public void onClick(View v) {
        if (v == null) { ; }
        else {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist, after handing the
                    // local playlist to the service.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.prev) {
                // If the service plays this playlist, its prev action is sent; otherwise only the
                // local index moves and the rows are redrawn.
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the advance as user-driven for Playlist.next.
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
            else if (vid == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }


    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists, records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fetches the seek bar again and shows either the idle no-track state or the live position,
     * duration and title of the service's track when the service plays this playlist.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: seek bar disabled at 0, play button, 0:00 times, no_track title,
            // blinking stopped and rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                String text = "0:00";
                setCurrentTime(text);
                text = "0:00";
                setTotalTime(text);
                text = getString(R.string.no_track);
                setTrackTitle(text);
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                seekBar.setEnabled(true);
                // Seek bar max is the track duration in the same units as the positions passed to
                // seekTo and TimeFormatter.
                if (audioService.isTrackLoaded()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is fetched from the service only when the view was reset or the
                    // status is empty or no_track, so an error or stream title already shown is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // A -1 from getCurrentPosition or getDuration means unknown and shows 0:00.
                    int cpos = audioService.getCurrentPosition();
                    if (cpos != -1) {
                        seekBar.setProgress(cpos);
                        setCurrentTime(TimeFormatter.format(cpos));
                    } else {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTime(text);
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        String text = "0:00";
                        setTotalTime(text);
                    }
                    // The progress runnable is scheduled only while playing; it reposts itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; only user drags seek, and only
                // while the service plays this playlist, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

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
                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; 0 is
     * passed while track info is showing. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plIntent = new Intent("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.action.LOAD", null, this, Audio461341_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461341_playlist.json");
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plIntent);
    }

    /**
     * The playlist goes through the manager's static slot before SAVE, since the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.action.SAVE", null, this, Audio461341_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461341_playlist.json");
        Audio461341_PlaylistManager.setLoadedPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off (or unknown) shows the shuffle icon in the muted accent; SHUFFLE keeps the current
     * drawable and uses the control color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: // Consider this off for UI purposes
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown use the muted accent; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the repeat icon, both in the control color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the filter set on the previous line, so
                    // the control color is what shows.
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: // Consider this off for UI purposes
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; the single Toast is created on first use and reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and kept; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * holds the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the time visible, so a blink stopped mid-cycle cannot leave it
     * hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file in its cache
     * directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the loaded playlist to the service, carrying over its current track and play state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.verify();

                // Callers assign playlist = newPlaylist first, so playlist here is the new one. If
                // the service's playlist is not isIdenticalTo it, the new one is handed over only
                // when isSamePlaylist matches. Any other service playlist is left in place and the
                // method returns without calling setPlaylist.
                if (!pl.isIdenticalTo(playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service's current track doesn't match, look it up in the new playlist
                    int currentIndex = pl.getCurrentIndex();
                    // The service's own index is reused only while the new playlist's item there is
                    // the item the service reports as current. Otherwise that item is looked up in
                    // the new playlist, first as an item and then by URI. For example, a track at
                    // index 3 before expansion that now sits at index 5 gives currentIndex 5.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Try finding by path
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The play state is copied whenever the service had a playlist, including the
                // isIdenticalTo case, so the new playlist carries the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, in which case the new one is handed
            // over without any index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { return; }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the progress runnable.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets position and buttons and clears a real title to empty,
                    // leaving no_track as it is.
                    case Stopped:
                        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitle(title);
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is attached; onStop clears it.
                if (seekBar != null) {
                    int cpos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(cpos);
                    setCurrentTime(TimeFormatter.format(cpos));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; a non-empty one is blanked while the
                // service is stopped and a real title is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // If not actually playing right now, don't show streaming title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a PlaylistCacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast starts a cache sync unless one is still running; every broadcast,
            // including downloaded and deleted, redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new PlaylistCacheSyncTask();
                cacheTask.activity = Audio461341.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null means unregistered: onStart registers a new receiver when this is null and onStop
     * unregisters it and clears it.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is synced to the service, a missing one triggers expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist p = null;
                // assignToService is decided against the old local playlist, so it must be
                // computed before playlist is replaced below.
                boolean assignToService = false;

                if (audioService != null) {
                    // See if anyone else changed the playlist
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSamePlaylist(playlist)) {
                        assignToService = true;
                    }
                }

                // Modes are read before the swap so the stored preferences, not the loaded file,
                // set the new playlist's shuffle and repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio461341_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and play state into
                    // the new list before it is handed over.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // When the service held no playlist or the same one as before, it is given the
                    // new instance outright.
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the age limit: rebuild it
                // from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED except that nothing is saved here (the manager was
                // told to save after expanding) and the controls are not refreshed; the progress
                // indicator is hidden.
                Playlist p = null;
                boolean assignToService = false;

                if (audioService != null) {
                    // See if anyone else changed the playlist
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSamePlaylist(playlist)) {
                        assignToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio461341_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev704580.app868486.Audio461341.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING changes the screen, by hiding
                // the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's play state off the main
     * thread; activity must be set before execute, and the result says whether anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio461341 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoplay = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Play states are matched only when the service plays this playlist; otherwise
                    // AudioItem.empty() is the track compared with each row.
                    boolean playIndexValid = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playIndexValid ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // A cancel from onStop ends the loop between rows.
                        if (isCancelled()) { break; }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.url;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A flagged download whose file is missing, or with caching disabled,
                            // loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                // Marked as cached but no usable file: clear the flag
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A DOWNLOADED state without the flag gets the flag if the file
                                // exists, or is reset to NONE.
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Start queued downloads if enabled
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download enabled, queued downloadable, non-live items are
                            // started.
                            if (autoplay && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track is changed to STOPPED.
                                if (!playIndexValid || !isCurrentTrack) {
                                    // This track isn't the one playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Mirror the service's play state on the current track
                        if (playIndexValid && isCurrentTrack) {
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are reconciled; play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) { break; }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.url;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A flagged entry whose file still exists is skipped; otherwise its
                            // flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                // Marked as cached but no usable file: clear the flag
                                activity.audioCacheService.setDownloadedFlag(uri, false);
                                updated = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
}
