/*
 * Drives a playlist screen with player controls on top of two bound services: AudioService plays
 * tracks and AudioCacheService downloads them. The playlist is either built at once from resource
 * arrays or requested from Audio459790_PlaylistManager, which answers through local broadcasts
 * that PlaylistManagerReceiver turns back into the playlist field. That field is handed to the
 * playback service, and the service's state, position and title broadcasts flow back to the seek
 * bar, title and play/pause buttons through AudioServiceReceiver. onStart binds the services and
 * registers the receivers, and onStop saves the playlist and undoes both. Row context menus add
 * track info dialogs, sharing, downloads and setting a track as a system sound through a
 * permission flow.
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
 * Serves as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter, so the adapter reports row taps to onItemClick and asks onCreateItemContextMenu
 * to fill long-press menus, in both cases passing the row's index.
 */
public class Audio459790 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Parent lookup stuff
    private static boolean enabled = true;

    /**
     * The field is static, so every instance of this activity shares one checker;
     * isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459790_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }
    // End parent lookup stuff

    private final static String ACTIVITY_TYPE = "Audio";

    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Supplies the audio_main layout; the view ids looked up in onCreate and in the control
     * helpers below come from it or from the music_controls layout inflated into it.
     */
    protected void setContentView() { setContentView(R.layout.audio_main); }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set from the primary swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Holds the last text given to setTrackTitle; it survives recreation through instance state
     * and is compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null until the first bind
     * completes; most uses check it for null before calling into the service.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection and cleared in onStop; onStart binds the cache service again
     * only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate; onStart needs it to register the receivers and onStop to unregister
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one sync runs at a time: AudioCacheServiceReceiver starts a new one only when this
     * is null or FINISHED, and onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog shows them, and they are saved and restored so the dialog can be redrawn
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched: context menu group 6 sets it, onPrepareDialog for
     * dialog 3 starts a task for it, and it is cleared when the task finishes, fails or is
     * cancelled.
     */
    AudioItem gettingTrackInfo;
    MetadataTask metadataTask;
    /**
     * Volatile makes writes from one thread visible to others; isNewTrackInfo compares a track URI
     * with this value, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager (load, expand and save) rather
     * than being built directly from resources; it gates the save in onStop and the status check
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, a ready playlist plus a bound service makes refreshPlaylistAdapter or
     * onServiceConnected start track 0; onCreate resets it to false.
     */
    private boolean pendingAutoStart;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is
     * true; startRefreshing and stopRefreshing expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * calls startRefreshing again when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is true only for manager-backed playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be shown; the dialog's OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; it can be replaced by the manager's result or by the
     * service's copy of the same playlist in onServiceConnected.
     */
    private Playlist playlist;
    private MetadataLoader metadataHolder;

    /**
     * The view fields below are looked up lazily when null; onStop clears titleView and seekBar so
     * the next use finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app accent color has not been read yet; onCreate fills it once.
     */
    int appAccentColor = -1;

    /**
     * The pending pair carries the sound type code (1 ringtone, 2 notification, 3 alarm) and the
     * row index across permission dialogs and the system settings screen; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so a new message replaces the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    // Accent color used until the theme provides one
    private int accentColor = 0xDFFFFFFF;
    /**
     * A muted variant of accentColor, used to tint the shuffle and repeat indicators when their
     * mode is off.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so a bind already in progress is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; with these values the ringtone, notification and alarm entries are
     * left out and sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, so work
     * posted to it, such as showTrackInfo's dialog updates, runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A row index from the launching intent to play once the playlist and the service are both
     * ready; -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459790_activity_title);

        // Make music controls visible
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the controls into the stub's place; with NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();
            if (controlsLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, so a missing button is skipped rather than
        // failing; the play and pause fields are also looked up again later by
        // updatePlayPauseButtons.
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
        ImageButton buttonHandle;
        if ((buttonHandle = (ImageButton)findViewById(R.id.prev)) != null) {
            buttonHandle.setOnClickListener(this);
        }
        if ((buttonHandle = (ImageButton)findViewById(R.id.next)) != null) {
            buttonHandle.setOnClickListener(this);
        }
        if ((buttonHandle = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
            buttonHandle.setOnClickListener(this);
        }
        if ((buttonHandle = (ImageButton)findViewById(R.id.indicator_repeat)) != null) {
            buttonHandle.setOnClickListener(this);
        }

        // The recycler is not null-checked, so audio_main must contain R.id.recycler;
        // refreshPlaylistAdapter and the click handlers rely on it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Reads the accent color only on the first pass while the field still holds the -1 marker.
        if (appAccentColor == -1) appAccentColor = AppUtils.getAccentColor(this);

        // Check saved instance state
        boolean showedTrackInfoBefore = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; every key
        // here must match the one written there.
        if (savedInstanceState != null) {
            showedTrackInfoBefore = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showedTrackInfoBefore;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo means the info dialog was being prepared, which counts as
            // shown before and so forces a fresh playlist load with maximum age 0 below.
            if (this.gettingTrackInfo != null) {
                showedTrackInfoBefore = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio459790_PlaylistManager.getCurrentPlaylist();
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the title view before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the activity was launched through an autoplay intent with track index, honor that
        Intent launchingIntent = getIntent();
        // Read only on a fresh launch: when the activity is recreated with saved state, the
        // autoplay index is not taken again.
        if (launchingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        // Autostart is off on every creation; only autoPlayTrack can start playback without a tap.
        this.pendingAutoStart = false;

        // Check for playlist and load it if there is one
        if (!Audio459790_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the list must be expanded by the
            // manager or can be built here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio459790_track_types, R.array.Audio459790_track_files);
            if (this.playlistExpandable) {
                // Make refresh button visible and load the saved playlist
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) on a normal start; when track info was
                // showing before recreation it is 0, so the saved file is not accepted by age.
                loadPlaylist(!this.showingTrackInfo && !showedTrackInfoBefore ? 86400000L : 0L);
            } else {
                // Builds the list synchronously from the file, title, description and type arrays;
                // the file name becomes "Audio459790/playlist_15", since String.valueOf(15) is
                // "15".
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio459790/playlist_" + String.valueOf(15);
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio459790_track_files, R.array.Audio459790_track_titles, R.array.Audio459790_track_descriptions, R.array.Audio459790_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, which prefer the
                // values saved in preferences.
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.playlistId = getClass().getName();
                this.playlist = filledExpander.build();
                // The list is ready at once, so the adapter is created now instead of waiting for
                // a manager broadcast.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start works out the expandable flags here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio459790_track_types, R.array.Audio459790_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running, or marks it to start once
            // the menu exists.
            if (Audio459790_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set up volume control override
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a real swatch.
        applyThemeColors(-1);
    }

    /**
     * Chooses the accent from the toolbar theme when swatch is -1 and uses the swatch otherwise,
     * then tints the controls; an int of -1 is 0xFFFFFFFF, so an opaque white swatch counts as no
     * swatch.
     */
    private void applyThemeColors(int swatch) {

        // Figure out our accent color
        if (swatch == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute is not set, and accentColor
            // keeps its previous value.
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = swatch;
        }

        // Derive or choose a color for shuffle & repeat
        this.secondaryColor = this.accentColor;
        // The secondary color starts equal to the accent and is replaced by a muted version only
        // when a toolbar theme exists.
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeResId), this.accentColor);
        }

        // Set accent color on buttons

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the filter color.
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply secondary color to shuffle & repeat images
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * Colors the music controls with the primary swatch and uses the dark swatch as the accent; a
     * primary swatch of -1 leaves the background unchanged.
     */
    protected void onToolbarSwatchReady(int primarySwatch, int primaryDarkSwatch) {

        // Apply toolbar color as background for music controls
        if (primarySwatch != -1) {
            this.toolbarColor = primarySwatch;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryDarkSwatch);
    }

    /**
     * Yields "audio_event", since "Audio".toLowerCase() is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start reads the player type, binds both services and registers the four receivers; the
     * null checks pair with onStop, which unregisters each receiver and sets its field back to
     * null.
     */
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            // Marked before the call so a second onStart before onServiceConnected does not bind
            // again.
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the START action here and with play intents below.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!this.cacheServiceBound) {
            // The cacheServiceBound guard keeps a bind that already completed from being repeated.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver refreshes rows when the cache is loaded or a file is downloaded or
        // deleted.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (this.audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        // Draws the controls from whatever audioService holds at this moment; onServiceConnected
        // redraws them once the bind completes.
        this.refreshPlayerUi();
    }

    /**
     * On return from the background, a manager-backed list is refreshed from the status the
     * manager recorded: an expanded status expands again, and a saved status reloads the file with
     * a 24-hour maximum age.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio459790_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position so restoreListPosition can bring it back after the list is
     * rebuilt.
     */
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Reset here so the flag set by onRetainCustomNonConfigurationInstance does not outlive
        // the pause that follows it.
        this.retainingConfig = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     *  Note: no assumption can be made about UI availability in this method.
     *  Please preserve any information that is stored in UI during this method.
     */
    public void onStop() {
        // Order matters: the playlist is handed to the manager while this.playlist is still
        // current, then tasks stop, services are unbound, receivers removed and cached views
        // dropped.
        super.onStop();

        // Save the playlist
        if (this.playlistExpandable && !Audio459790_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while Audio459790_PlaylistManager.isSavingOrExpanding reports true,
            // so a save is not queued over another manager operation.
            savePlaylist();
        }

        // Cancel any running tasks
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread; doInBackground also tests isCancelled
            // on every loop pass and stops early.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind service
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding is guarded because unbindService throws IllegalArgumentException for a
            // connection that was never bound; a requested bind is unbound too.
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service stays running because onStart also started it; only this screen's
        // binding ends here.
        unbindService(cacheServiceConnection);
        this.cacheServiceBound = false;
        if (audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Unregister the receivers
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Forget UI
        this.titleView = null;
        this.seekBar = null;

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Makes the time visible again in case the blinker stopped while it was hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh spinner and clears any deferred start, since the manager's reply
        // cannot reach the unregistered receiver.
        stopRefreshing();
    }

    /**
     *  Note: instance state is NOT preserved during this method.
     *  Please save any information that is stored in UI during the onStop() method.
     */
    public void onDestroy() {

        // Cancel metadata task
        if (this.metadataTask != null) {
            // cancel(true) stops the metadata task so its result does not reach a destroyed
            // activity.
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // Clear remaining references
        this.gettingTrackInfo = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Records that the activity is being recreated for a configuration change; the actual retained
     * object comes from the superclass.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back; the scroll position is taken only while the info
     * dialog is showing and its view exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null item is simply not written; getParcelable then returns null on restore.
        if (this.gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View trackInfoViewHandle = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoViewHandle != null) {
                this.trackInfoScrollY = trackInfoViewHandle.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays, with
     * SAVE_AFTER_EXPANDING set to true; the new list arrives through the PLAYLIST_EXPANDED
     * broadcast, and PlaylistManagerReceiver then stops the spinner started here.
     */
    private void expandPlaylist() {
        // Uses the application context, which lives for the whole process rather than for this
        // activity.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio459790_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459790/playlist_" + String.valueOf(15);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager's current playlist is set before the EXPAND intent is sent, and it carries
        // this screen's modes and its class name as id.
        Audio459790_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459790_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459790_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459790_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459790_track_types);
        // This JSON name is the same one loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459790_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * and starts any pending autoplay when a playlist and the service are both present.
     */
    private void refreshPlaylistAdapter() {

		// The recycler is null only before onCreate has found it; there is nothing to fill yet.
		if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio459790);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        // Start a pending autoplay once the playlist is available
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Were we playing this playlist?
                boolean wasPlayingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this plays when the service is stopped, or is
                // paused on a different playlist; paused on this same playlist keeps the paused
                // track, and a service that is playing anything is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlayingThis) {
                    playTrack(this.autoPlayTrack);
                }
                // Consumed whether or not it played, so a later refresh does not start it again.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoStart) return;
                // Were we playing this playlist?
                boolean wasPlayingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlayingThis) {
                    playTrack(0);
                }
            }
            this.pendingAutoStart = false;
        }
    }

    // PlaylistAdapter.ItemClickListener implementation
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes, such as -1 for a row without a position, are ignored.
        if (itemIndex < 0) return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the UI list's cursor, then starts the row only when both the adapter item and the
     * service exist; the index passed must be a valid row of the current adapter.
     */
    private void playTrack(int itemIndex) {
        // Remember the current track
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

		// Press play on the service
        AudioItem item = null;
		// The adapter must be a PlaylistAdapter here, as refreshPlaylistAdapter installs; a
		// missing adapter leaves item null and nothing plays.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(itemIndex);
		}
        if (item != null && this.audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to rows
            // of this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPending(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            // Clearing the title view makes the next refreshPlayerUi rewrite the title from the
            // service's now-playing text.
            this.titleView = null;
            // An unbound service is bound with the same play intent, and onServiceConnected then
            // redraws; a bound one is redrawn now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The named file holds the shuffle and repeat modes; the list position goes to getPreferences,
     * a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the UI playlist, updates the indicator, then saves it;
     * commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Update UI
        updateRepeatIndicator(mode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Toasts only non-empty text; menu choices pass null to change the mode silently.
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Sets the mode on the UI list and the service's list, shuffling each when turned on; the
     * service list is not shuffled again when isIdenticalTo reports it matches the UI list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeText) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !serviceList.isIdenticalTo(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * The saved value wins; the fallbacks to the playlist, the service and OFF are used only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF's name, so the first run reads OFF; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL on the first run; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state and current
     * track.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) return;

        // Returns -1 when no row is fully visible, for example an empty list; that case is stored
        // as row 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
            position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Keeps the share action always visible when allowed and keeps refresh only for manager-backed
     * lists; refreshMenuItem is captured here so later startRefreshing calls can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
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

        // Show the refresh option only when it is needed
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry matching the current saved mode,
     * so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        // Repeat
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any value without a case, keeps repeat_mode_off.
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle cases leave result false, so the item is also
     * passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            // Remember the list position and player state
            saveListPosition();
            // Expand the playlist, save the file and reload it
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes are applied only while a playlist exists; otherwise the item goes on
            // to super.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        // Builds share text in three stages: the service's now-playing title plus a shareable
        // stream URL, else the UI list's current track, else a generic line with the app name.
        case R.id.share:
            String status = "";
            if (this.audioService != null && this.audioService.isTrackLoaded()) {
                // Get the name from the service
                String noTrackText = getString(R.string.no_track);
                String title = this.audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(noTrackText))
                {
                    status = getString(R.string.listening_to, title);
                }
                // Add the stream address if available
                AudioItem item2 = this.audioService.getCurrentItem();
                // For example, title "Morning Show" plus a shareable URL gives the listening_to
                // text for the title, a space and the URL.
                if (item2 != null && item2.isUrlShareable()) {
                    if (status.length() > 0)
                        status += " ";
                    status += item2.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Get track details from playlist
                status = describeTrack(this.playlist.getCurrentItem());
            }

            // If we have no status then set a generic one
            if (status.length() == 0) {
                String appName = AppUtils.getAppName(this, this.appAccentColor);
                status = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
            startActivity(intent);

            result = true;
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and isSamePlaylist matches its playlist with the one on
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }

        return result;
    }

    /**
     * The group id says which action the entry is, and the item id carries the track index;
     * onContextItemSelected reads them back the same way.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {

        // Invalid or missing rows get no menu entries.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) return;

        AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // Get Track Info
            contextMenu.add(0x0006, trackIndex, 0, R.string.audio_context_menu_track_info);

        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is also limited to devices with a phone radio, matching the check in
        // setAsSound.
        if (this.ringtoneAllowed && isPhoneDevice()) {
            contextMenu.add(0x0001, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(0x0002, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(0x0003, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(0x0004, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without the cache service the state counts as NONE, which leads to the two download
            // entries.
            CacheItem.CacheState state = this.audioCacheService != null ? this.audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            // A cached file gets delete, a queued or running download gets cancel, and anything
            // else gets download-and-play and download.
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.url)) {
                contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the track index stored by onCreateItemContextMenu; -1 means the item did not
     * come from that menu and goes to super.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
            // Sound types 1 to 3 need write-settings access first (API 23 and up), then storage
            // permission; the write-settings path returns at once because the flow continues in
            // onActivityResult.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                        return true;
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                        return true;
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                        return true;
                    }
                }
                break;
            // Stores the row and opens progress dialog 3; onPrepareDialog starts the matching
            // metadata task.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // Set it up to determine the track info in background task
                        this.gettingTrackInfo = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and are consumed.
            case 14:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            // Shares the described row, falling back to the app name; errors for a missing item or
            // playlist are toasted instead.
            case 4:
                if (!this.shareAllowed) {
                    break;
                }
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // Get track details from playlist
                        String status = describeTrack(item);

                        // If we have no status then set a generic one
                        if (status.length() == 0) {
                            String appName = AppUtils.getAppName(this, this.appAccentColor);
                            status = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise the selection is consumed silently.
            case 16:

                // Pause
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    Intent pendingIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pendingIntent);
                }

                return true;

            case 17:

                // Stop
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    Intent pendingIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(pendingIntent);
                }

                return true;

            // Restart: the current playing row is sought to 0 and its saved progress cleared;
            // another row only has its saved progress cleared, which needs the cache service.
            case 18:
                // Restart from the beginning
                boolean positionReset = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                        positionReset = true;
                    }
                    // Rows are redrawn so any progress shown in the list is updated.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes through the bound cache service, or with a DELETE intent to the service when
            // it is not bound.
            case 19:

                // Delete Track
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;

            // Queues a download that plays the row when finished; the play request is wrapped in a
            // PendingIntent for the cache service to fire.
            case 11:

                // Download Track and play it
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    // Only for downloadable tracks that are not live streams
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        // A fresh request code keeps this PendingIntent from matching one made for
                        // another track, since extras are not part of PendingIntent matching.
                        int playIntentId = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, Audio459790.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459790_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        // Also passes a PendingIntent for the manager's LOAD request on the same
                        // JSON file, together with the playlist id and manager prefix.
                        Intent loadIntent = Audio459790_PlaylistManager.createLoadIntent(Audio459790.this, "Audio459790_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio459790.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(Audio459790.this, playIntentId, playIntent, 0);
                        if (playPending != null) {
                            // Start the autoplay download
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.url, false, true, playPending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPending);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            // Plain download: the same two routes, with AUTOPLAY false and no play request.
            case 12:

                // Queue Track for Download
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    // Only for downloadable tracks that are not live streams
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }

                return true;
            // Cancel Queued Track
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the sound type and row, then either requests WRITE_EXTERNAL_STORAGE (showing a
     * rationale first when the platform asks) or, when already granted, sets the sound now and
     * clears the pending pair.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Uses the field at click time, and its value is also the code
                            // onRequestPermissionsResult receives.
                            ActivityCompat.requestPermissions(Audio459790.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio459790.this.pendingRequestCode);
                            break;
                        default:
                            // Do nothing
                            Audio459790.this.pendingRequestCode = -1;
                            Audio459790.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio459790.this.pendingRequestCode = -1;
                        Audio459790.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch(requestCode) {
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
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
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
     * Maps codes 1 to 3 onto the ringtone, notification and alarm types for the pending row; the
     * pending pair is cleared afterwards for every code, including ones passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Saves the pending pair and, on OK, opens the system write-settings screen for this package
     * with request code 50; onActivityResult resumes the flow.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                        // Do nothing
                        Audio459790.this.pendingRequestCode = -1;
                        Audio459790.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio459790.this.pendingRequestCode = -1;
                Audio459790.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the task references, then posts the dialog work to the handler so it runs on the
     * handler's thread whatever thread the result came from.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        this.metadataTask = null;
        this.gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss the "Getting Track Info" progress dialog
                    removeDialog(3);

                    // The == test compares by identity with ShoutcastMetadata.empty(); a null or
                    // empty result shows only the item title.
                    if (result == null || result == ShoutcastMetadata.empty()) {
                        Audio459790.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Set heading to the item title or, if it has metadata, the title followed by a blank line and the shoutcast title
                        if (result.getSongTitle().length() > 0) {
                            // For example item "Radio One" with song "Artist - Song" gives "Radio
                            // One", two line separators, then "Artist - Song".
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            Audio459790.this.trackInfoTitle = item.title;
                        }
                        // Populate the shoutcast section
                        trackInfoShoutcast  = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }
                    // Clear the other sections
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top; the saved scroll only applies when the same
                    // dialog is restored.
                    Audio459790.this.trackInfoScrollY = 0;
                    Audio459790.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while a
     * metadata task runs.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo so recreation does not reopen
                        // the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            Audio459790.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Audio459790.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            dialog = progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the task and removes the managed dialog, so the next showDialog(3)
            // creates it again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (Audio459790.this.metadataTask != null) {
                        Audio459790.this.metadataTask.cancel(true);
                        Audio459790.this.metadataTask = null;
                        Audio459790.this.gettingTrackInfo = null;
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
     * Runs on every showDialog: dialog 2 is filled from the trackInfo fields, and dialog 3 starts
     * the metadata task for gettingTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Does nothing when the dialog is shown but not flagged, or the view has not been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) break;

            TextView tv;

            // Title
            tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to the track_has_no_title text.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    tv.setText(this.trackInfoTitle);
                else
                    tv.setText(getString(R.string.track_has_no_title));
            }

            // Artist
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown only when its text is non-empty
            // and hidden together otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // Album
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
            }
            // Year
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
            }
            // ShoutCast
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            // Description
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Restore the scroll position - need to have it in a post in order to be sure of layout
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is restored only when the description section is shown.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, Audio459790.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
            }
            break;
        case 3: {
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // Live streams with a URI that differs from lastBadHtml get a
                // ShoutcastMetadataTask; a matching URI gets empty info at once without a network
                // request.
                if (item.streamType.isLive()) {
                    if (isNewTrackInfo(item.url)) {
                        MetadataTask.Listener itemListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastMetadataTask downloader = new ShoutcastMetadataTask(itemListener);
                        this.metadataTask = downloader;
                        downloader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    MetadataTask.Listener itemListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset tracks are read through an asset file descriptor
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(itemListener);
                        this.metadataTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; that case shows empty info through the handler.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read by
                        // FileMetadataTask from item.url.
                        RemoteMetadataTask fileTask = new RemoteMetadataTask(itemListener);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without an item, the progress dialog is removed and an error toasted, both
                // posted to the handler.
                final Audio459790 activityRef = Audio459790.this;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            activityRef.removeDialog(3);
                            Toast.makeText(activityRef, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
        default:

        }
    }

    /**
     * Code 50 is the write-settings screen: if access is now granted and a request is pending, the
     * storage step follows; if not, the pending pair is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no telephony service is returned; a phone type of NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            result = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone radio for ringtones; only then SetRingtoneService gets the item, the playlist folder
     * and the type, and it reports through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex))
                    item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds a shareable URL, or uses
     * the URL alone when there is no title.
     */
    private String describeTrack(AudioItem item) {
        String status = "";

        if (item != null) {
            // Get track details from playlist
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add album, artist and year if present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean  haveAlbum = album != null && album.length() > 0,
                        haveArtist = artist != null && artist.length() > 0,
                        haveYear = year != null && year.length() > 0;
                // For example title "Song", album "Live", no artist, year "2001" gives "Song
                // (Live, 2001)"; artist and year alone give "Song (Artist, 2001)".
                if (haveAlbum || haveArtist || haveYear ) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                status = title;
                if (item.isUrlShareable()) {
                    // Append the stream address
                    if (status.length() > 0)
                        status += " ";
                    status += item.url;
                }
            } else {
                // If there is no title then use the URI
                title = item.url;
                if (title != null && title.length() > 0) {
                    status = item.url;
                }
            }
        }

        // The text is wrapped in listening_to even when status is empty.
        return getString(R.string.listening_to, status);
    }

    /**
     * Dispatches the control buttons: play, pause and stop go to the service, prev and next go to
     * the service only while it plays this list, and the indicators change modes.
     */
    public void onClick(View view) {

        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the UI list's current row, or row 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If playing this playlist, go to previous in service, then percolate back up via broadcast
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // If playing this playlist, go to next in service, then percolate back up via broadcast
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                // Go to ONE_TRACK repeat
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                // Go to ALL_TRACKS
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                // Turn off
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Expands the refresh item when the menu exists; otherwise it sets the flag that
     * onCreateOptionsMenu checks.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not start the spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, then either mirrors the service's track, which needs the
     * service playing this list, or resets every control to the no-track state.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten when the view was cleared, nothing is stored, or the
                    // stored text is the no_track placeholder.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second position updates while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBarHandle, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes made in code
                        // are ignored.
                        if (fromUser && Audio459790.this.audioService != null) {
                            if (Audio459790.this.isPlayingThisPlaylist()) {
                                Audio459790.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBarHandle) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBarHandle) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                restartBlinker();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; ticks do nothing until
     * the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio459790.this.currentTimeView != null) {
                if (Audio459790.this.blinkVisible) {
                    Audio459790.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio459790.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio459790.this.blinkVisible = ! Audio459790.this.blinkVisible;
            }
        }
    });

    /**
     * Updates position and time, then posts itself again after 1000 ms while the service plays; it
     * stops once playback stops, the service is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio459790.this.audioService != null && Audio459790.this.seekBar != null) {
                int position = Audio459790.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio459790.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio459790.this.seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (Audio459790.this.audioService.isPlaying()) {
                    Audio459790.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to load the JSON file, accepting it only if younger than maxAgeMillis; the
     * reply reaches PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.action.LOAD", null, this, Audio459790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459790_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Now start the service with values
        startService(intent);
    }

    /**
     * The current list is handed to the manager before the SAVE request, and PLAYLIST_SAVED is
     * acknowledged without UI change.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.action.SAVE", null, this, Audio459790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459790_playlist.json");

        Audio459790_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list is identical to this.playlist, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or the new list's item there is not the one it
                    // plays (for example index 3 now holds another track after a reload), the
                    // playing item is looked up in the new list with indexOf, then by URI. -1
                    // leaves the new list's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // The index is applied only if valid in the new list; -1 or an out-of-range
                    // value leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause when playing and the service plays this
     * list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause while this playlist is playing, otherwise show play
        boolean showHide;
        showHide = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showHide) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showHide)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the secondary color; SHUFFLE keeps the
     * current drawable tinted with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the repeat icon, with the accent
     * tint for ALL_TRACKS and the secondary tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This filter is replaced at once by the accent filter on the next line.
                iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Creates the toast once with empty text and reuses it for later messages; null or empty text
     * shows nothing.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(messageText);
                this.toast.show();
            }
        }
    }

    /**
     * The label is looked up on first use and cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * Stops blinking and leaves the time visible; does nothing until the time label has been
     * looked up.
     */
    private void restartBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, redraws, starts blinking when this list
		// is paused, reconciles the playlist with the service, then runs any pending autoplay.
		public final void onServiceConnected(ComponentName className, IBinder service) {

            Audio459790.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio459790.this.serviceBound = true;

            // Get track info
            refreshPlayerUi();

            // Blink if paused
            if (Audio459790.this.audioService != null) {
                if (isPlayingThisPlaylist() && Audio459790.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio459790.this.blinker != null)
                        Audio459790.this.blinker.start();
                }
            }

            if (Audio459790.this.playlist != null && Audio459790.this.audioService != null) {
                Playlist uiPlaylist = Audio459790.this.audioService.getPlaylist();
                // A service without a list, or with an empty one, is given the UI list.
                if (uiPlaylist == null || uiPlaylist.size() == 0) {
                    // If there isn't one loaded then load the one from the UI
                    Audio459790.this.audioService.setPlaylist(Audio459790.this.playlist);
                    Audio459790.this.audioService.startIndex = 0;
                    Audio459790.this.audioService.setStartPending(false);
                } else if (Audio459790.this.playlist.isSamePlaylist(uiPlaylist)) {
                    // Use the service's copy of the playlist
                    Audio459790.this.playlist = uiPlaylist;
                    Audio459790.this.audioService.startIndex = 0;
                    Audio459790.this.audioService.setStartPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio459790.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(uiPlaylist);
                    }
                }
                // Was playlist set up for autoplay?
                if (Audio459790.this.autoPlayTrack >= 0) {
                    playTrack(Audio459790.this.autoPlayTrack);
                    Audio459790.this.autoPlayTrack = -1;
                    Audio459790.this.pendingAutoStart = false;
                }
                else if (Audio459790.this.pendingAutoStart) {
                    playTrack(0);
                    Audio459790.this.pendingAutoStart = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
    	}

    	// Only the flag is cleared; audioService keeps its reference until onDestroy.
    	public final void onServiceDisconnected(ComponentName className) {

            Audio459790.this.serviceBound = false;
    	}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Keeps the service, then calls selectCache and mergeAndDeleteCache with the two cache
        // file names, in that order, on every connect.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio459790.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio459790.this.cacheServiceBound = true;
            Audio459790.this.audioCacheService.selectCache("audio_cache.dat");
            Audio459790.this.audioCacheService.mergeAndDeleteCache("Audio459790_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            Audio459790.this.cacheServiceBound = false;
            Audio459790.this.metadataHolder = null;
        }
    };

    /**
     * Mirrors playback broadcasts on the controls, but only while the service plays this screen's
     * playlist; any other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String statusText;
            int position;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the STATE extra is missing or not a state
                // name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the new title and the pause button and resets the time to 0:00.
                case Preparing:
                    if (Audio459790.this.audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    restartBlinker();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    break;
                case Playing:
                    // Update position indicator
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    restartBlinker();
                    break;
                // Paused shows the play button and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }

                    break;
                // Stopped resets the bar and time and blanks the title, unless the title is
                // already the no_track placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    restartBlinker();
                    if (Audio459790.this.statusText != null && !Audio459790.this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;
                }
                // Rows are redrawn after any state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position indicator
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Inside this method the local statusText hides the field, which is reached as
                // Audio459790.this.statusText.
                String ts = getString(R.string.no_track);
                statusText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a new title is replaced by an empty
                // one unless the current title is the placeholder.
                if (statusText != null && statusText.length() != 0) {
                    ts = statusText;
                    if (Audio459790.this.audioService != null && Audio459790.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio459790.this.statusText != null && !Audio459790.this.statusText.equals(getString(R.string.no_track))) {
                            // Ignore track title while stopped
                            ts = "";
                        }
                    }
                }

                setTrackTitle(ts);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                statusText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (statusText != null)
                    setTrackTitle(statusText);
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A LOADED broadcast starts a sync when none is running, and every broadcast redraws the
         * rows.
         */
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio459790.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart, unregistered and set back to null in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager replies: a loaded or expanded list replaces the playlist and is synced with
     * the service, a failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided against the old playlist before it is replaced: the service is updated
                // when it has no list or holds the same playlist, and not when it plays another
                // list or is missing.
                if (Audio459790.this.audioService == null || Audio459790.this.audioService.getPlaylist() != null && !Audio459790.this.audioService.getPlaylist().isSamePlaylist(Audio459790.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio459790_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio459790.this.playlist = newPlaylist;
                    // The saved modes are copied onto the new list, since the file's own modes may
                    // differ from the user's current choice.
                    Audio459790.this.playlist.repeatMode = repeatMode;
                    Audio459790.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio459790.this.playlist);

                    refreshPlaylistAdapter();

                    // Reset the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        Audio459790.this.audioService.setPlaylist(Audio459790.this.playlist);
                        Audio459790.this.audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // Blink if paused
                    if (Audio459790.this.audioService != null) {
                        if (isPlayingThisPlaylist() && Audio459790.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio459790.this.blinker != null)
                                Audio459790.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio459790.this.audioService == null || Audio459790.this.audioService.getPlaylist() != null && !Audio459790.this.audioService.getPlaylist().isSamePlaylist(Audio459790.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio459790_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio459790.this.playlist = expandedPlaylist;
                    Audio459790.this.playlist.repeatMode = repeatMode;
                    Audio459790.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio459790.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save is sent here, because expandPlaylist already requested
                    // SAVE_AFTER_EXPANDING.
                    if (updateService) {
                        Audio459790.this.audioService.setPlaylist(Audio459790.this.playlist);
                        Audio459790.this.audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We don't care; there are no UI changes

            } else if ("com.mivorio.dev704580.app868486.Audio459790.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status text that is not a constant name;
                    // only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    }
                }
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, in the
     * background; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio459790 activity;

        /**
         * The result is the Boolean from doInBackground; a cancelled task or an unchanged cache
         * leaves the list alone.
         */
        protected final void onPostExecute(Object result) {
            boolean cacheStateChanged = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            // If the cache track items changed then update the UI
            if (cacheStateChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled() {
        }

        /**
         * Walks every row that has a cache entry; the loop stops early when the task is cancelled.
         */
        protected final Object doInBackground(Object[] args) {
            boolean cacheStateChanged = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean allowFullCaching = CacheSettings.isCachingEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                int tracksTotal, itemIndex;
                boolean playlistIsPlaying = false;
                AudioItem playingItem = AudioItem.empty(), uiItem;
                String uiUri;

                // Get track info
                if (this.activity.audioService != null) {
                    // With the service bound, the currently playing item is noted so the matching
                    // row's state can follow the player.
                    playlistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    }

                    cacheStateChanged = false;
                    // Check each track
                    tracksTotal = this.activity.playlist.size();
                    for (itemIndex = 0; itemIndex < tracksTotal && !isCancelled(); itemIndex++) {
                        uiItem = this.activity.playlist.getItem(itemIndex);
                        if (uiItem != null) {
                            uiUri = uiItem.url;
                            boolean isCurrentTrack = uiItem.isSameTrack(playingItem);
                            // Get the cache item for the current track and manage it
                            if (this.activity.audioCacheService.hasItem(uiUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uiUri);
                                // A downloaded flag is cleared when caching is off or the file
                                // name is empty or the file is missing from the cache directory.
                                if (item.downloaded) {
                                    // Clear the flag when the cached file is no longer usable
                                    if (!allowFullCaching || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(this.activity.audioCacheService.getCacheDirectory(), item.fileName)).exists()) {
                                        this.activity.audioCacheService.setDownloadedFlag(uiUri, false);
                                        cacheStateChanged = true;
                                    }
                                } else {
                                    // Check if cache file still exists
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!allowFullCaching || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(this.activity.audioCacheService.getCacheDirectory(), item.fileName)).exists()) {
                                            this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            this.activity.audioCacheService.setDownloadedFlag(uiUri, true);
                                        }
                                        cacheStateChanged = true;
                                    }
                                }

                                // Start queued downloads
                                if (item.state == CacheItem.CacheState.QUEUED && autoDownloadQueued) {
                                    if (uiItem.isDownloadable() && !uiItem.streamType.isLive()) {
                                        this.activity.audioCacheService.download(uiItem.url);
                                    }
                                }
                                // Check if track was playing/streaming but is no longer the current track
                                else if ((item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.STOPPED);
                                    cacheStateChanged = true;
                                }
                            }

                            // If track is current track then set state accordingly
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.PLAYING);
    
                                    cacheStateChanged = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.PAUSED);
                                    cacheStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each track
                    tracksTotal = this.activity.playlist.size();
                    // Without the service, only the file checks run; play states are left as they
                    // are.
                    for (itemIndex = 0; itemIndex < tracksTotal && !isCancelled(); itemIndex++) {
                        uiItem = this.activity.playlist.getItem(itemIndex);
                        if (uiItem != null) {
                            uiUri = uiItem.url;
                            if (this.activity.audioCacheService.hasItem(uiUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uiUri);
                                if (item.downloaded) {
                                    // Clear the flag when the cached file is no longer usable
                                    if (!allowFullCaching || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(this.activity.audioCacheService.getCacheDirectory(), item.fileName)).exists()) {
                                        this.activity.audioCacheService.setDownloadedFlag(uiUri, false);
                                        cacheStateChanged = true;
                                    }
                                } else {
                                    // Check if cache file still exists
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!allowFullCaching || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(this.activity.audioCacheService.getCacheDirectory(), item.fileName)).exists()) {
                                            this.activity.audioCacheService.setItemStatus(uiUri, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            this.activity.audioCacheService.setDownloadedFlag(uiUri, true);
                                        }
                                        cacheStateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // True when any cache entry was changed, which tells onPostExecute to redraw the rows.
            return cacheStateChanged;
        }
    }
}
