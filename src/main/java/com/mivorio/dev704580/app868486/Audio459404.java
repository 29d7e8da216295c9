/*
 * Shows one playlist of audio tracks in a list with play, pause, skip, shuffle and repeat
 * controls, while playback runs in a bound AudioService and track downloads run in an
 * AudioCacheService that is both started and bound. The playlist comes straight from resource
 * arrays, or, when those declare expandable content, from the Audio459404_PlaylistManager service.
 * That service loads, expands and saves the list in the background and hands each result over
 * through its static current-playlist slot plus a local broadcast. onStart binds both services and
 * registers four local broadcast receivers, which onStop unregisters again; the receivers and the
 * two service connections push player state, cache state and new playlists back into the views.
 * Context menu actions lead either into the cache service or through a write-settings and storage
 * permission chain to SetRingtoneService. The track info dialogs start metadata tasks whose
 * results are posted back through the handler.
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
 * Acts as the click listener for every transport button wired in onCreate. It is also the
 * item-click and context-menu listener that PlaylistAdapter receives in refreshPlaylistView, so
 * list taps, long presses and control taps all end up in methods of this one object.
 */
public class Audio459404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The action and EXTRA_* strings below are intent keys read by AudioCacheService and
     * AudioService. They are needed when the cache service is not bound yet and a download request
     * has to go through startService instead of a direct call.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD";
    /**
     * Cache index file chosen in cacheConnection through selectCache; the per-screen file named
     * there is passed to mergeAndDeleteCache right after.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String DEFAULT_STYLE = "material";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev704580.app868486.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev704580.app868486.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev704580.app868486.extra.TITLE";
    /**
     * Name of the stored playlist file. loadPlaylist, savePlaylist, expandPlaylist and the
     * download-and-play pending intent all pass this same name, so they address one stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio459404_playlist.json";
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the DEFAULT_STYLE value.
     */
    private static MivorioActivity.ParentChecker styleHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    private String statusText;
    private View trackInfoView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private MetadataLoader pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action code (1 ringtone, 2 notification sound, 3 alarm sound) and list position, carried
     * across the permission dialogs, the system permission prompt and the write-settings screen.
     * -1 in either means nothing is pending, and each path that ends or abandons the request
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * URL of the last live stream whose metadata came back null. isNewBadHtml returns false for
     * it, so opening that stream's info again skips the request and shows empty metadata. It is
     * saved in the bundle under the LastBad7Html key, and it is volatile because it is written
     * from a metadata listener callback.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info the progress dialog is fetching, and the task fetching it. onPrepareDialog
     * for dialog 3 reads pendingItem to choose the task. The result, failure, cancel and onDestroy
     * paths clear both fields, and pendingItem survives recreation under GettingTrackInfo.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog is
     * shown, onPrepareDialog reapplies it after the description is laid out, and onMetadataLoaded
     * sets it back to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * True when the track resources declare content that Playlist.isExpandable accepts. It
     * switches the screen from building the list itself to asking the playlist manager, and it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayIndex is set, track 0 starts once both the list and the bound
     * service exist, in refreshPlaylistView or onServiceConnected; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean configChanging;
    /**
     * Texts shown in the track info dialog. onMetadataLoaded fills them, onPrepareDialog hides any
     * section whose text is null or empty, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackTitleText;
    String trackAlbumText;
    String trackArtistText;
    String trackYearText;
    String trackShoutcastText;
    String trackDescriptionText;
    /**
     * Remembers a refresh spinner requested before the options menu created refreshMenuItem;
     * onCreateOptionsMenu starts the spinner then. It is saved in the bundle, so a recreation in
     * the middle of a refresh shows the spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable, because the refresh item runs expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. onCreate reads
     * the saved value so that the playlist is loaded with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves the app accent color; the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int accentColor;
    /**
     * activeColor tints the transport buttons, the time texts and any mode that is on.
     * inactiveColor, a muted form of it, tints shuffle and repeat when they are off;
     * applyThemeColors recomputes both.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. A second onStart or a playTrackAt before the connection arrives
     * therefore does not bind again. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu offers and which
     * actions onContextItemSelected honours.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    /**
     * Whether onCreateOptionsMenu shows the share item as an always-visible action or removes it.
     */
    private boolean showShareAction;
    /**
     * Visibility the next blink tick applies to the current time text; it is flipped after every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Metadata
     * results and failures go through it, so the dialogs are changed on that thread.
     */
    private final Handler handler;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, -1 when there is none. Whichever
     * of refreshPlaylistView or onServiceConnected first handles it resets it to -1, so it plays
     * at most once.
     */
    private int autoPlayIndex;
    /**
     * Kept so saveListState and restoreListScroll can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded at the end of onCreate, -1 before that.
     */
    private int lastRotation;

    public Audio459404() {
        // -1 marks accentColor as not yet resolved, and autoPlayIndex and lastRotation as unset.
        this.accentColor = -1;
        this.autoPlayIndex = -1;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        // Sharing starts enabled and the ringtone, notification and alarm entries start disabled.
        // The context menu therefore shows only info, share and download entries unless these
        // flags change.
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = false;
        // Reports reachable only when the shared styleHelper can reach the parent for the material
        // style.
        if (styleHelper.isReachable(this, DEFAULT_STYLE)) {
            result = true;
            return true;
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names the base activity uses for its parent lookup come from the
        // activity_000_classes string array.
        return getResources().getStringArray(com.mivorio.dev704580.app868486.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev704580.app868486.R.string.Audio459404_activity_title);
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
    protected void setContentView() {
        setContentView(com.mivorio.dev704580.app868486.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the control bar, wires each control to onClick and restores the state saved in
     * onSaveInstanceState. It then gets the playlist in one of three ways: wait for a manager that
     * is already busy, ask the manager to load it, or build it here from resource arrays. Binding
     * the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev704580.app868486.R.string.Audio459404_activity_title);
        // The control bar is a ViewStub: it is inflated with the music_controls layout and hidden
        // when inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev704580.app868486.R.layout.music_controls);
            // With View.NO_ID the inflated controls keep their layout's own root id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayButtons swaps their
        // visibility on every state change; the other buttons only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The result is used without a null check, so audio_main must contain the recycler view.
        // Fixed size tells RecyclerView that changes in the adapter's contents do not resize the
        // view itself.
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev704580.app868486.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showInfo = false;
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // On recreation, the dialog, metadata and refresh flags come back under the same keys
        // onSaveInstanceState writes. The saved status text is put back on the title line at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio459404_PlaylistManager.getCurrentPlaylist();
            }
            this.trackTitleText = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbumText = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtistText = savedInstanceState.getString("TrackInfoArtist");
            this.trackYearText = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescriptionText = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a recreated screen does not start the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, its result arrives later by broadcast,
        // so nothing is requested here. The expandable flag is computed only on a fresh start,
        // because on recreation it was restored from the bundle, and an expansion in progress
        // shows the spinner.
        if (Audio459404_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio459404_track_types, com.mivorio.dev704580.app868486.R.array.Audio459404_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio459404_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise expandable content is requested from the manager, and any other list is
            // built right here.
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio459404_track_types, com.mivorio.dev704580.app868486.R.array.Audio459404_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the max age handed to the manager. While the track info
                // dialog is shown or being fetched, the max age is 0 instead.
                long maxAge = (this.showingTrackInfo || showInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes and the class name as playlistId, and
                // refreshPlaylistView shows it right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileName = "Audio459404/playlist_6";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, com.mivorio.dev704580.app868486.R.array.Audio459404_track_files, com.mivorio.dev704580.app868486.R.array.Audio459404_track_titles, com.mivorio.dev704580.app868486.R.array.Audio459404_track_descriptions, com.mivorio.dev704580.app868486.R.array.Audio459404_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady later repeats the call with a concrete color.
        applyThemeColors(-1);
    }

    /**
     * themeColor -1 means activeColor is derived from the control color of the toolbar_theme
     * attribute, and left unchanged when the attribute is missing; any other value becomes
     * activeColor directly. inactiveColor is a muted form of activeColor from the same theme. The
     * two are then applied as SRC_IN tints to the controls and as text colors to the title and
     * time views.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = themeColor;
        }
        // Because inactiveColor starts equal to activeColor, a missing toolbar_theme leaves the
        // shuffle and repeat indicators the same color as everything else.
        this.inactiveColor = this.activeColor;
        int mutedTheme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
        if (mutedTheme != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, mutedTheme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // vibrantColor -1 means no color was found, and the bar background stays as it is.
        // titleTextColor goes on to applyThemeColors, where -1 falls back to the theme colors.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout ll = (LinearLayout) findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    private static String getAnalyticsEventName() {
        // Builds the event name "audio_event" from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Binds the player and the cache service and registers the four local receivers. The null
        // checks and bound flags keep a repeated onStart from doing any step twice, since onStop
        // undoes each step and resets the fields. updatePlayerUi then draws the controls from
        // whatever service reference is held, which shows the idle state on the first start.
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before bindService, so a playTrackAt call that arrives before
        // onServiceConnected does not bind again.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            // Binding creates AudioService if it is not running. PLAYER_TYPE 0 is sent with the
            // start action.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!this.cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver hears that the cache index was loaded or that a file was downloaded
        // or deleted. Every one of these redraws the rows, and LOADED also starts a CacheSyncTask.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        // Player broadcasts: state changes, now-playing text, position ticks, track changes and
        // errors. AudioServiceReceiver ignores them unless the service is playing this screen's
        // playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        // Outcome actions of SetRingtoneService, which setAsRingtone starts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Results of the playlist manager's load, save and expand requests;
        // PlaylistManagerReceiver swaps the loaded or expanded playlist in.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, an expandable list is refreshed according to the
        // manager's status. EXPANDED starts another expansion, SAVED reloads the file with a
        // 24-hour max age, and any other status leaves the list alone.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459404_PlaylistManager.getStatus(this);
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
        // Stores the scroll row and the playback position before the screen can go away.
        // configChanging is cleared here and set again only by
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // releases everything onStart acquired. Clearing trackTitleView and seekBar makes the next
        // start look them up again. A null trackTitleView also makes updatePlayerUi re-read the
        // now-playing text, and a null seekBar ends the progressUpdater loop.
        super.onStop();
        if (this.playlistExpandable && !Audio459404_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running CacheSyncTask is cancelled: its loop checks isCancelled on every track, and
        // onPostExecute does nothing after a cancel.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The player connection is unbound when it is bound or when a bind is still pending, so a
        // bind requested from playTrackAt is released too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh spinner and forgets any pending start; onCreate shows it again
        // when the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running is cancelled and the pending fields are cleared; the
        // blink timer is stopped before super.onDestroy.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys onCreate reads back. The dialog scroll offset is taken from the live
        // scroll view only while the info dialog shows; otherwise the bundle holds no
        // TrackInfoScrollY and onCreate restores 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitleText);
        bundle.putString("TrackInfoAlbum", this.trackAlbumText);
        bundle.putString("TrackInfoArtist", this.trackArtistText);
        bundle.putString("TrackInfoYear", this.trackYearText);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcastText);
        bundle.putString("TrackInfoDescription", this.trackDescriptionText);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the expandable list. A fresh playlist goes into the
        // manager's shared slot, built with the same file name, load mode, stored shuffle and
        // repeat modes and class-name id that onCreate uses. The intent carries the four resource
        // array ids, the playlist file name and a request to save after expanding. The answer
        // comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, which stops the
        // spinner started here.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459404_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459404/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio459404_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio459404_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio459404_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio459404_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio459404_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        int trackIdx;
        // Creates the adapter on the first call, with this activity as all three listeners, and
        // later only swaps the playlist into it; then it restores the saved scroll row. When both
        // a playlist and a service are present, one pending auto-play request is honoured:
        // autoPlayIndex first, otherwise autoPlayFirst for track 0.
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
        if (currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev704580.app868486.R.layout.audio_list_row_audio459404);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        // Without a playlist or a bound service nothing is consumed here, so a later call can
        // still honour autoPlayIndex.
        if (this.playlist != null && this.audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist; the index is cleared either way. Example: AutoPlayTrack 3 while the
            // service is paused on this same playlist gives trackIdx -1, so the paused track is
            // kept and 3 is dropped.
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    trackIdx = this.autoPlayIndex;
                } else {
                    trackIdx = -1;
                }
                this.autoPlayIndex = -1;
            } else if (!this.autoPlayFirst) {
                // With no request, the method returns before autoPlayFirst is touched.
                return;
            } else {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    trackIdx = 0;
                } else {
                    trackIdx = -1;
                }
            }
            this.autoPlayFirst = false;
            if (trackIdx >= 0) {
                playTrackAt(trackIdx);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped before playTrackAt can look up an item.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIdx) {
        // Makes the track current in the local playlist. When the adapter yields an item at that
        // index and a service is held, it gives the service this playlist and sends the service's
        // play action with the index. trackTitleView is cleared so the next updatePlayerUi takes
        // the title from the service. If the player is not bound yet, the same play intent is used
        // to bind, and onServiceConnected refreshes the controls instead.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIdx);
        }
        // recyclerView is dereferenced directly, so this must run after onCreate has set it.
        PlaylistAdapter currentAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = currentAdapter != null ? (AudioItem) currentAdapter.getItem(trackIdx) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Reset together before the play intent, as the context menu pause, stop and rewind
            // paths also do.
            this.audioService.startIndex = 0;
            this.audioService.setStartPending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIdx);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the scroll row and the
        // playback state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Applies the repeat mode to the service and the local playlist, updates the icon, and
        // stores the enum name with a synchronous commit. The toast appears only for a non-empty
        // description: the repeat button passes one, the options menu passes null.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        // Sets the mode on the local list, shuffling it when shuffle is turned on. It does the
        // same for the service's list unless isIdenticalTo reports that it is the local list, so
        // one list is not shuffled twice. Turning shuffle off only changes the mode field. The
        // enum name is stored under PLAYLIST_MODE.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist newPlaylist = null;
        if (this.audioService != null) {
            newPlaylist = this.audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !newPlaylist.isIdenticalTo(this.playlist))) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. Because getString falls back to OFF for a missing key, the
        // playlist and service fallbacks below are reached only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode rm;
        rm = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // name, so only names written by setRepeatMode belong under REPEAT_MODE.
            rm = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return rm;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode sm;
        sm = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same rule as the repeat preference: only ShuffleMode names written by setShuffleMode
            // parse here.
            sm = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sm;
    }

    private void restoreListScroll() {
        // Scrolls to the row saveListState stored, or to row 0 when nothing has been stored yet.
        SharedPreferences listSettings = getPreferences(MODE_PRIVATE);
        if (listSettings != null) {
            int listIndex = listSettings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
        // returns -1 because no row is fully visible, for example in an empty list. When a
        // playlist exists, its playback state name and current index are stored as well.
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences listSettings = getPreferences(MODE_PRIVATE);
            if (listSettings != null) {
                SharedPreferences.Editor ed = listSettings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps the share item as an always-shown action with the
        // share icon, or removes it. The refresh item stays only when needRefreshAction holds. A
        // spinner requested before the menu existed (startProgressWhenReady) starts now that
        // refreshMenuItem is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev704580.app868486.R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev704580.app868486.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu smSub;
        int checkItemId;
        // Runs each time the menu opens and checks the radio entries from the current modes. Any
        // shuffle mode other than SEQUENTIAL checks the on entry, and a repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks off.
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.shuffle_mode);
        if (shuffleItem != null && (smSub = shuffleItem.getSubMenu()) != null) {
            MenuItem shuffleChoice = smSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev704580.app868486.R.id.shuffle_mode_off : com.mivorio.dev704580.app868486.R.id.shuffle_mode_on);
            if (shuffleChoice != null) {
                shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.repeat_mode);
        if (repeatItem != null && (smSub = repeatItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    checkItemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkItemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_all;
                    break;
                default:
                    checkItemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_off;
                    break;
            }
            MenuItem rmItem = smSub.findItem(checkItemId);
            if (rmItem != null) {
                rmItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled reports whether this screen consumed the item; otherwise the base class gets it.
        // The repeat entries count as handled only while a playlist is loaded, and the shuffle
        // entries change the mode but leave handled false, so the base class also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev704580.app868486.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev704580.app868486.R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistView, which runs
                // when PLAYLIST_EXPANDED arrives, scrolls back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev704580.app868486.R.id.share:
                // Share text comes from the first source with content. First is the service's
                // loaded track: listening_to with its now-playing name, unless the name is empty
                // or equals the no_track text, then a space and the item URL when the item allows
                // sharing. Next is describeTrack of the playlist's current item, and last is
                // listening_to with the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                        shareText = getString(com.mivorio.dev704580.app868486.R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);
                handled = true;
                break;
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev704580.app868486.R.id.stop:
                // Stop goes through the service's stop action only when a service is held, but
                // counts as handled either way.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is held and its playlist is the same playlist as the one shown.
        // The receivers, the prev and next buttons and updatePlayButtons use it to ignore a
        // service that is playing some other list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the row position, which onContextItemSelected decodes. Groups are 6
        // info, 1 ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound
        // and 4 share. A downloadable non-live track also gets 19 delete, 13 cancel, or 11
        // download and play plus 12 download. An invalid position or no playlist gives no entries.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selected = this.playlist.getItem(position);
        if (selected != null) {
            menu.setHeaderTitle(selected.title);
            menu.add(6, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.mivorio.dev704580.app868486.R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundAllowed) {
            menu.add(2, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundAllowed) {
            menu.add(3, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (selected != null && selected.isDownloadable() && !selected.streamType.isLive()) {
            // The state comes from the cache service, or is NONE while it is not bound. When
            // choosing entries, a cached file takes precedence over an in-progress state.
            CacheItem.CacheState state = this.cacheService != null ? this.cacheService.getItem(selected.url).state : CacheItem.CacheState.NONE;
            if (this.cacheService != null && this.cacheService.isCached(selected.url)) {
                menu.add(19, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int sharedTrack;
        // Decodes an entry built in onCreateItemContextMenu: the item id is the row position and
        // the group id is the action. An item id of -1 and unknown groups go to the base class.
        // Every handled group returns true, even when its guard skipped the action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int actionType = item.getGroupId();
        switch (actionType) {
            // Ringtone, notification and alarm share one path keyed by action code 1, 2 or 3. With
            // write-settings access, the storage permission step runs next; otherwise the
            // write-settings dialog comes first and onActivityResult continues from there.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Shares describeTrack of the chosen row, falling back to listening_to with the
                // app name; a missing playlist or item shows an error toast instead.
                if (this.shareAllowed) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // reads pendingItem and starts the matching metadata task.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play. Builds a PendingIntent for AudioService's PLAY action
                // carrying the row index, player type 0, playlist id, manager prefix, title, and a
                // nested PendingIntent that loads the playlist file. It is handed to the cache
                // service as the download's autoplay intent. Each PendingIntent gets its own
                // RequestCodes.next() value, because getService treats intents that differ only in
                // extras as the same one when the request code matches.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String customLabel = audioItem.title;
                        Intent streamIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        streamIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            streamIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        }
                        streamIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio459404_PlaylistManager.getActionPrefix());
                        // The title extra is added only for a non-empty title.
                        if (customLabel != null && !customLabel.isEmpty()) {
                            streamIntent.putExtra(EXTRA_TITLE, customLabel);
                        }
                        Intent playlistLoadIntent = Audio459404_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        streamIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, streamIntent, 0);
                        if (intent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.url, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Plain download: a direct call when the cache service is bound, otherwise a
                // DOWNLOAD intent with autoplay false and no pending intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both start the row through playTrackAt.
            case 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, stop and rewind act on the player only when it is playing this playlist
                // and the row is its current track; sharedTrack is 1 in that case and 0 otherwise.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    sharedTrack = 1;
                } else {
                    sharedTrack = 0;
                }
                if (sharedTrack != 0) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    sharedTrack = 1;
                } else {
                    sharedTrack = 0;
                }
                if (sharedTrack != 0) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind. For the current track, the player seeks to 0 and the cache progress is
                // reset. For any other row, only the cache progress is reset, which needs the
                // bound cache service. Rows are redrawn only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean cached = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPending(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        cached = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                        cached = true;
                    }
                    if (cached) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file by direct call when the cache service is bound,
                // otherwise through its DELETE action with the URL.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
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

    private void requestStoragePermission(final int actionType, final int position) {
        // Records the action and row first, because the rationale dialog and the system prompt
        // answer later through callbacks that read these fields. Without storage permission,
        // either the rationale dialog or the system prompt is shown, using the action code as the
        // request code so onRequestPermissionsResult can map it back. With permission, the sound
        // is set at once: action 1 maps to type 1, 2 to 2 and 3 to 4, the types
        // getRingtoneTypeName accepts.
        this.pendingRequestCode = actionType;
        this.pendingRequestTrack = position;
        // Without WRITE_EXTERNAL_STORAGE, either a rationale dialog is shown first, or the system
        // prompt is shown directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev704580.app868486.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio459404.this.pendingRequestCode = -1;
                                Audio459404.this.pendingRequestTrack = -1;
                                return;
                            // The positive button asks the system with the pending
                            // action as the request code. The negative button, any other button
                            // and cancel all drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the actionType stored above,
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio459404.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio459404.this.pendingRequestCode);
                                return;
                            default:
                                Audio459404.this.pendingRequestCode = -1;
                                Audio459404.this.pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio459404.this.pendingRequestCode = -1;
                        Audio459404.this.pendingRequestTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionType);
                return;
            }
        }
        switch (actionType) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both the OK and Cancel buttons and tells them apart by which; back
        // or a touch outside go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onOKListener).setNegativeButton(android.R.string.cancel, onOKListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the action codes passed to requestPermissions; they map to
        // sound types 1, 2 and 4 for the stored row. An empty grantResults, as for an interrupted
        // request, or a denial sets nothing. The pending action is cleared in every case,
        // including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    private void requestWriteSettings(final int actionType, final int position) {
        // Asks before sending the user to the system write-settings screen. OK opens
        // MANAGE_WRITE_SETTINGS for this package with request code 50, and onActivityResult
        // resumes the stored action when access was granted.
        this.pendingRequestCode = actionType;
        this.pendingRequestTrack = position;
        showConfirmDialog(getString(com.mivorio.dev704580.app868486.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio459404.this.pendingRequestCode = -1;
                        Audio459404.this.pendingRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio459404.this.startActivityForResult(writeSettingsIntent, 50);
                        return;
                    default:
                        Audio459404.this.pendingRequestCode = -1;
                        Audio459404.this.pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio459404.this.pendingRequestCode = -1;
                Audio459404.this.pendingRequestTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new sync task starts only when none exists or the last one has finished, so
            // repeated LOADED broadcasts never run two tasks at once; the rows are redrawn for
            // every action regardless.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (Audio459404.this.cacheTask == null || Audio459404.this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                Audio459404.this.cacheTask = new CacheSyncTask();
                Audio459404.this.cacheTask.activity = Audio459404.this;
                Audio459404.this.cacheTask.execute();
            }
            RecyclerView.Adapter adapter = Audio459404.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player.
     * The receiver sets activity before execute, and doInBackground reports whether anything
     * changed. onPostExecute redraws the rows only in that case, and only when the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459404 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            if (!isCancelled()) {
                Boolean bool = (Boolean) obj;
                if (bool != null && bool.booleanValue() && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Brings each track's cache state in line with the files on disk and the player's state
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist or a bound cache service, and changed stays
            // false.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player bound, the pass also syncs play states; without one, only the file
                // checks run.
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() becomes the current item when the player is on another
                    // playlist; the samePlaylist checks below then keep every row from being
                    // treated as playing.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // File checks. A downloaded flag is cleared when caching is off or
                                // the file is gone. A DOWNLOADED state without the flag gets the
                                // flag when the file exists, or is reset to NONE otherwise. Both
                                // count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track that is downloadable and
                                // not live is started again. A row still marked PLAYING or
                                // STREAMING that is no longer the player's current track becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.streamType.isLive()) {
                                        this.activity.cacheService.download(track.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When it is neither,
                            // continue leaves the row as it is and records no change.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player not bound: only the downloaded-flag checks run, and continue skips
                    // rows that are already consistent or not in the DOWNLOADED state.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
    }

    private boolean cachedFileExists(String fileName) {
        // False without the bound cache service or for a null or empty name; otherwise checks for
        // the file under the service's cache directory.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    private void onMetadataLoaded(AudioItem audioItem, ShoutcastMetadata streamInfo) {
        // Clears the pending fields at once, then posts the dialog work to the handler: the
        // progress dialog is removed, the info texts are rebuilt and the info dialog is shown.
        // With metadata, a song title is appended to the item title after two line separators, so
        // "Radio A" and "Song B" become Radio A, a blank line, then Song B. The stream text lists
        // online or offline status, current and unique listeners, peak listeners, maximum
        // listeners and bitrate, one per line. Artist, album and year are cleared, so their
        // sections hide.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio459404.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result or the empty() value counts as no metadata: the title alone
                    // and no stream section.
                    if (streamInfo == null || streamInfo == ShoutcastMetadata.empty()) {
                        Audio459404.this.trackTitleText = audioItem.title;
                        Audio459404.this.trackShoutcastText = "";
                    } else {
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio459404.this.trackTitleText = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Audio459404.this.trackTitleText = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        int is_online = com.mivorio.dev704580.app868486.R.string.metadata_status_offline;
                        // A status of 0 reads as offline, any other value as online.
                        if (streamInfo.status != 0) {
                            is_online = com.mivorio.dev704580.app868486.R.string.metadata_status_online;
                        }
                        Audio459404.this.trackShoutcastText = sb.append(Audio459404.this.getString(is_online)).append(lineSeparator).append(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)})).append(lineSeparator).append(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)})).append(lineSeparator).append(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)})).append(lineSeparator).append(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)})).toString();
                    }
                    Audio459404.this.trackArtistText = "";
                    Audio459404.this.trackAlbumText = "";
                    Audio459404.this.trackYearText = "";
                    Audio459404.this.trackDescriptionText = audioItem.description;
                    Audio459404.this.trackInfoScrollY = 0;
                    Audio459404.this.showingTrackInfo = true;
                    Audio459404.this.showDialog(2);
                    Audio459404.this.isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    private boolean isNewBadHtml(String str) {
        // True for a non-null URL that differs from lastBadHtml; null gives false. Example: after
        // a null result for stream U, lastBadHtml is U and isNewBadHtml(U) is false, so
        // onPrepareDialog skips the request.
        return str != null && !str.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view. It is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll, and closing it by OK or cancel clears
        // showingTrackInfo so recreation does not reopen it. Dialog 3 is the indeterminate
        // progress shown while metadata loads; cancelling it stops the running task and removes
        // the dialog, so the next showDialog creates it anew.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev704580.app868486.R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev704580.app868486.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio459404.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio459404.this.showingTrackInfo = false;
                    }
                }).create();
                dialog = trackInfoDialog;
                return dialog;
            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(com.mivorio.dev704580.app868486.R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio459404.this.pendingTask != null) {
                            Audio459404.this.pendingTask.cancel(true);
                            Audio459404.this.pendingTask = null;
                            Audio459404.this.pendingItem = null;
                            Audio459404.this.removeDialog(3);
                        }
                    }
                });
                dialog = progDlg;
                return dialog;
            default:
                break;
        }
        dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // For dialog 2, fills each section from the info texts, hiding its heading, divider line
        // and text when the text is null or empty, then restores the scroll offset. For dialog 3,
        // starts the metadata fetch for pendingItem, or removes the dialog when there is none.
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    if (this.trackTitleText == null || this.trackTitleText.length() <= 0) {
                        titleView.setText(getString(com.mivorio.dev704580.app868486.R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackTitleText);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_text);
                if (this.trackArtistText == null || this.trackArtistText.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtistText);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_text);
                if (this.trackAlbumText == null || this.trackAlbumText.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbumText);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_text);
                if (this.trackYearText == null || this.trackYearText.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYearText);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_text);
                if (this.trackShoutcastText == null || this.trackShoutcastText.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcastText);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_text);
                if (this.trackDescriptionText == null || this.trackDescriptionText.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescriptionText);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted to the scroll view, so it runs after the newly set
                        // description has gone through layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio459404.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item is copied into a final local for the listeners, since pendingItem is
            // cleared as soon as a result arrives.
            final AudioItem tmpItem = this.pendingItem;
            if (tmpItem != null) {
                // Live streams use the stream metadata task unless their URL has already come back
                // empty. A null result records the URL in lastBadHtml and shows the dialog without
                // stream details; a failure only clears the state and removes the progress dialog.
                if (tmpItem.streamType.isLive()) {
                    if (isNewBadHtml(tmpItem.url)) {
                        MetadataTask.Listener workerListener = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                                if (streamInfo != null) {
                                    Audio459404.this.onMetadataLoaded(tmpItem, streamInfo);
                                    return;
                                }
                                Audio459404.this.lastBadHtml = tmpItem.url;
                                Audio459404.this.onMetadataLoaded(tmpItem, ShoutcastMetadata.empty());
                            }

                            @Override
                            public final void onMetadataFailed(String url, int code) {
                                // The failure path posts to the handler, so the dialog is removed
                                // on the handler's thread.
                                Audio459404.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio459404.this.pendingTask = null;
                                        Audio459404.this.pendingItem = null;
                                        Audio459404.this.removeDialog(3);
                                    }
                                });
                            }
                        };
                        ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(workerListener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{tmpItem.url});
                        return;
                    }
                    onMetadataLoaded(tmpItem, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live items: assets are read through a file descriptor and everything else by
                // URL, with both reporting to the same listener.
                MetadataTask.Listener workerListener = new MetadataTask.Listener() {
                    @Override
                    public final void onMetadataLoaded(ShoutcastMetadata streamInfo) {
                        Audio459404.this.onMetadataLoaded(tmpItem, streamInfo);
                    }

                    @Override
                    public final void onMetadataFailed(String url, int code) {
                        Audio459404.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio459404.this.pendingTask = null;
                                Audio459404.this.pendingItem = null;
                                Audio459404.this.removeDialog(3);
                            }
                        });
                    }
                };
                if (tmpItem.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(workerListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = tmpItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item URL, so folder
                        // "music" and "a.mp3" give "music/a.mp3"; a null or empty folder uses the
                        // URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio459404.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(workerListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{tmpItem.url});
                return;
            }
            // With no pending item, as after a cancel, the dialog is removed through a post, so
            // the removal runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio459404.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If access
        // was granted and an action and row are stored, the flow continues to the storage
        // permission step; without access the request is dropped. The base class is called for
        // every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestTrack == -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int trackNum, int type) {
        // Checks, in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for type 1 a device with telephony; each failure shows its own toast and
        // stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
        // SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR actions.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(trackNum) ? this.playlist.getItem(trackNum) : null;
            if (item == null) {
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.streamType.isLive()) {
                Toast.makeText(this, getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps sound types 1, 2 and 4 to their display names. Any other value throws; for example
        // 3 gives "Invalid type: 3", which is why callers turn action code 3 into type 4 first.
        switch (type) {
            case 1:
                return getString(com.mivorio.dev704580.app868486.R.string.ringtone);
            case 2:
                return getString(com.mivorio.dev704580.app868486.R.string.notification_sound);
            case 4:
                return getString(com.mivorio.dev704580.app868486.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // is readable and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String describeTrack(AudioItem item) {
        // Builds listening_to text for one item. The title is followed by whichever of artist,
        // album and year are non-empty, comma-separated in parentheses, then a space and the URL
        // when the item allows sharing. Example: title "T", artist "A", no album and year "Y" give
        // "T (A, Y)". Without a title the URL alone is used; with neither, the text is empty but
        // is still wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String firstInfo = item.artist;
                String secondInfo = item.album;
                String thirdInfo = item.year;
                boolean add1 = firstInfo != null && firstInfo.length() > 0;
                boolean add2 = secondInfo != null && secondInfo.length() > 0;
                boolean add3 = thirdInfo != null && thirdInfo.length() > 0;
                if (add1 || add2 || add3) {
                    String detailText = title + " (";
                    if (add1) {
                        detailText = detailText + firstInfo;
                        if (add2) {
                            detailText = detailText + ", " + secondInfo;
                        }
                        if (add3) {
                            detailText = detailText + ", " + thirdInfo;
                        }
                    } else if (add2) {
                        detailText = detailText + secondInfo;
                        if (add3) {
                            detailText = detailText + ", " + thirdInfo;
                        }
                    } else if (add3) {
                        detailText = detailText + thirdInfo;
                    }
                    title = detailText + ")";
                }
                text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(com.mivorio.dev704580.app868486.R.string.listening_to, new Object[]{text});
    }

    @Override
    public void onClick(View v) {
        // Dispatches control taps by view id. Play sends the service its play action for the
        // playlist's current index, or 0 without a playlist, and pause and stop send their
        // actions. Prev and next go to the service when it plays this list; otherwise they only
        // move the local current index and redraw. Shuffle toggles, and repeat cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF.
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev704580.app868486.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id != com.mivorio.dev704580.app868486.R.id.pause) {
                if (id == com.mivorio.dev704580.app868486.R.id.stop) {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                } else if (id == com.mivorio.dev704580.app868486.R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == com.mivorio.dev704580.app868486.R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == com.mivorio.dev704580.app868486.R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_off));
                    }
                } else if (id == com.mivorio.dev704580.app868486.R.id.indicator_repeat) {
                    // Each step announces the mode it switches to, for example the
                    // repeating_current_song text when leaving OFF.
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev704580.app868486.R.string.repeating_current_song));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev704580.app868486.R.string.repeat_is_off));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev704580.app868486.R.string.repeating_all_songs));
                            return;
                        default:
                            return;
                    }
                }
            } else if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it once the item is there.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner and also drops a start that was still waiting for the menu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns player broadcasts into control updates, but only while the player works on
            // this screen's playlist. STATE_CHANGED carries a PlaybackState name, which valueOf
            // requires to match exactly.
            String action = intent.getAction();
            if (Audio459404.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, and resets the
                        // position to 0:00 before any ticks arrive.
                        case Preparing:
                            if (Audio459404.this.audioService != null) {
                                Audio459404.this.setTrackTitle(Audio459404.this.audioService.getNowPlayingText());
                            }
                            Audio459404.this.updatePlayButtons(true);
                            Audio459404.this.showTimeDisplay();
                            if (Audio459404.this.seekBar != null) {
                                Audio459404.this.seekBar.setProgress(0);
                            }
                            Audio459404.this.setCurrentTime("0:00");
                            break;
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before the reset. The title is blanked unless it already shows no_track.
                        case Stopped:
                            if (Audio459404.this.seekBar == null) {
                                Audio459404.this.seekBar = (SeekBar) Audio459404.this.findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
                            }
                            if (Audio459404.this.seekBar != null) {
                                Audio459404.this.seekBar.setProgress(0);
                            }
                            Audio459404.this.setCurrentTime("0:00");
                            Audio459404.this.updatePlayButtons(false);
                            Audio459404.this.showTimeDisplay();
                            if (Audio459404.this.statusText != null && !Audio459404.this.statusText.equals(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                                Audio459404.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes all the controls from the service, which also restarts
                        // the progress ticks.
                        case Playing:
                            Audio459404.this.updatePlayerUi();
                            Audio459404.this.updatePlayButtons(true);
                            Audio459404.this.showTimeDisplay();
                            break;
                        // Paused starts the blink timer that flashes the current time;
                        // showTimeDisplay stops it again on the next Preparing, Stopped or
                        // Playing.
                        case Paused:
                            Audio459404.this.updatePlayButtons(false);
                            if (Audio459404.this.blinkController != null) {
                                Audio459404.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row reflects the new
                    // state.
                    RecyclerView.Adapter currentAdapter = Audio459404.this.recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio459404.this.seekBar != null) {
                        int intExtra2 = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                        Audio459404.this.seekBar.setProgress(intExtra2);
                        Audio459404.this.setCurrentTime(TimeFormatter.format(intExtra2));
                    }
                } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A text that arrives while the player is
                    // stopped, and while the title shows something other than no_track, blanks the
                    // title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.no_track);
                    } else if (!(Audio459404.this.audioService == null || Audio459404.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Audio459404.this.statusText == null || Audio459404.this.statusText.equals(Audio459404.this.getString(com.mivorio.dev704580.app868486.R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio459404.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio459404.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Swaps in the playlists the manager publishes through its static slot. LOADED and
            // EXPANDED both adopt the new list with the stored repeat and shuffle modes, reconcile
            // it with the player in replaceLoadedPlaylist and redraw. LOADED also saves the list
            // and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED starts an
            // expansion instead, and of the errors only ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playAfterRefresh is computed against the old playlist, before the swap. It is
                // true when a player is bound and holds either no playlist or the same playlist,
                // so the new list goes to the player only when the player is not playing something
                // else.
                boolean playAfterRefresh = !(Audio459404.this.audioService == null || Audio459404.this.audioService.getPlaylist() != null && !Audio459404.this.audioService.getPlaylist().isSamePlaylist(Audio459404.this.playlist));
                Playlist.RepeatMode repeatMode = Audio459404.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio459404.this.getShuffleMode();
                Playlist loadedPlaylist = Audio459404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio459404.this.playlist = loadedPlaylist;
                    Audio459404.this.playlist.repeatMode = repeatMode;
                    Audio459404.this.playlist.shuffleMode = shuffleMode;
                    Audio459404.this.replaceLoadedPlaylist(Audio459404.this.playlist);
                    Audio459404.this.refreshPlaylistView();
                    Audio459404.this.updateShuffleIcon(Audio459404.this.getShuffleMode());
                    Audio459404.this.updateRepeatIcon(Audio459404.this.getRepeatMode());
                    Audio459404.this.savePlaylist();
                    if (playAfterRefresh) {
                        Audio459404.this.audioService.setPlaylist(Audio459404.this.playlist);
                        Audio459404.this.audioService.startIndex = 0;
                    }
                    Audio459404.this.updatePlayerUi();
                    if (Audio459404.this.audioService != null && Audio459404.this.isPlayingThisPlaylist() && Audio459404.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio459404.this.blinkController != null) {
                        Audio459404.this.blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio459404.this.expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, again made before the swap.
                boolean playAfterRefresh2 = !(Audio459404.this.audioService == null || Audio459404.this.audioService.getPlaylist() != null && !Audio459404.this.audioService.getPlaylist().isSamePlaylist(Audio459404.this.playlist));
                Playlist.RepeatMode repeatMode = Audio459404.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio459404.this.getShuffleMode();
                Playlist loadedPlaylist = Audio459404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio459404.this.playlist = loadedPlaylist;
                    Audio459404.this.playlist.repeatMode = repeatMode;
                    Audio459404.this.playlist.shuffleMode = shuffleMode;
                    Audio459404.this.replaceLoadedPlaylist(Audio459404.this.playlist);
                    Audio459404.this.refreshPlaylistView();
                    Audio459404.this.updateShuffleIcon(Audio459404.this.getShuffleMode());
                    Audio459404.this.updateRepeatIcon(Audio459404.this.getRepeatMode());
                    if (playAfterRefresh2) {
                        Audio459404.this.audioService.setPlaylist(Audio459404.this.playlist);
                        Audio459404.this.audioService.startIndex = 0;
                    }
                }
                Audio459404.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio459404.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track when it already plays the same playlist as the newly loaded one
    private void replaceLoadedPlaylist(Playlist newPlaylist) {
        // Acts only with a bound player and a new list. A player without a playlist just receives
        // the new one. If the player's list is identical to the local one, its index is not
        // recomputed. If it is a different playlist from the new one, the method returns and the
        // player keeps it. Otherwise the new list takes over the player's current index and
        // playback state before being handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verify();
                if (!currentPlaylist.isIdenticalTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only while the new playlist
                    // holds the service's current item there. Otherwise the item is looked up in
                    // the new playlist, first as an item and then by URI, giving -1 when it is not
                    // found.
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the player is at index 5, but the new list holds a different track
                    // at 5. The item is then searched with indexOf and next by URL, and a result
                    // of -1 fails isValidIndex, so the new list keeps its own current index.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updatePlayerUi() {
        // Redraws the controls from the service. Without a service, or with the service on another
        // list, the seek bar is disabled at 0 with the play button, 0:00 times and the no_track
        // title. Otherwise the bar spans the duration, position and total time come from the
        // service with -1 shown as 0:00, and a playing service starts the one-second progress
        // ticks. The seek listener is set again on every call.
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev704580.app868486.R.string.no_track));
                showTimeDisplay();
                RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service when the title view was cleared (after
                // onStop or playTrackAt) or still shows no_track; otherwise a text set by a
                // broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = this.audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the player works on this list; the time
                    // text follows the drag either way.
                    if (fromUser && Audio459404.this.audioService != null) {
                        if (Audio459404.this.isPlayingThisPlaylist()) {
                            Audio459404.this.audioService.seekTo(progress);
                        }
                        Audio459404.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays, moving the bar and the time text, then posts
     * itself again. It stops when playback stops or when onStop clears seekBar, and updatePlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio459404.this.audioService != null && Audio459404.this.seekBar != null) {
                int pos = Audio459404.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Audio459404.this.seekBar.setProgress(pos);
                    Audio459404.this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    Audio459404.this.seekBar.setProgress(pos);
                    Audio459404.this.setCurrentTime("0:00");
                }
                if (Audio459404.this.audioService.isPlaying()) {
                    Audio459404.this.seekBar.postDelayed(Audio459404.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the stored playlist file with the given max age in
        // milliseconds. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
        // to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.LOAD", null, this, Audio459404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list to save is put into the manager's
        // shared slot first.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459404.PlaylistManager.action.SAVE", null, this, Audio459404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio459404_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the controls and blinks
     * the time when paused on this list. A non-empty service playlist that is the same playlist
     * replaces the local one, so both share its index and state. An empty or missing service
     * playlist receives the local list, and a different one is left alone. A pending
     * autoPlayIndex, or else autoPlayFirst, is then started and cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio459404.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio459404.this.serviceBound = true;
            Audio459404.this.updatePlayerUi();
            if (Audio459404.this.audioService != null && Audio459404.this.isPlayingThisPlaylist() && Audio459404.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio459404.this.blinkController != null) {
                Audio459404.this.blinkController.start();
            }
            if (Audio459404.this.playlist != null && Audio459404.this.audioService != null) {
                Playlist servicePlaylist = Audio459404.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio459404.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio459404.this.playlist = servicePlaylist;
                        Audio459404.this.audioService.startIndex = 0;
                        Audio459404.this.audioService.setStartPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio459404.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio459404.this.audioService.setPlaylist(Audio459404.this.playlist);
                    Audio459404.this.audioService.startIndex = 0;
                    Audio459404.this.audioService.setStartPending(false);
                }
                if (Audio459404.this.autoPlayIndex >= 0) {
                    Audio459404.this.playTrackAt(Audio459404.this.autoPlayIndex);
                    Audio459404.this.autoPlayIndex = -1;
                    Audio459404.this.autoPlayFirst = false;
                } else if (Audio459404.this.autoPlayFirst) {
                    Audio459404.this.playTrackAt(0);
                    Audio459404.this.autoPlayFirst = false;
                }
            }
            Audio459404.this.updateShuffleIcon(Audio459404.this.getShuffleMode());
            Audio459404.this.updateRepeatIcon(Audio459404.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio459404.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects CACHE_FILENAME as the active cache, then calls mergeAndDeleteCache with the
            // screen-specific file name.
            Audio459404.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio459404.this.cacheServiceBound = true;
            Audio459404.this.cacheService.selectCache(CACHE_FILENAME);
            Audio459404.this.cacheService.mergeAndDeleteCache("Audio459404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio459404.this.cacheServiceBound = false;
            Audio459404.this.pendingLoad = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible, and since blinkVisible
     * starts false the first tick hides it. It runs while paused and is stopped by showTimeDisplay
     * and onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio459404.this.currentTimeView != null) {
                if (Audio459404.this.blinkVisible) {
                    Audio459404.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio459404.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio459404.this.blinkVisible = !Audio459404.this.blinkVisible;
            }
        }
    });

    private void updatePlayButtons(boolean playing) {
        // When both buttons exist, exactly one of them is visible: pause only while playing on
        // this screen's list, play otherwise. Both are looked up lazily.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        // SHUFFLE keeps the current drawable and tints it active; any other mode sets the shuffle
        // drawable and the inactive tint.
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (sm) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both with the
        // active tint; OFF and any other mode use the plain drawable with the inactive tint. In
        // ALL_TRACKS, the second setColorFilter replaces the primary color set just before it.
        ImageView repeatButton = (ImageView) findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (rm) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, com.mivorio.dev704580.app868486.R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String text) {
        // Reuses one Toast, so quick repeated taps change the text of the toast already shown
        // instead of queuing new ones; empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The time views are looked up on first use and cached.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records what the title line shows. It is saved in the bundle and compared
        // with no_track by updatePlayerUi and the receivers.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void showTimeDisplay() {
        // Stops the blink and makes the time visible, but only once the time view has been looked
        // up.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; it compares the received action with both.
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
}
