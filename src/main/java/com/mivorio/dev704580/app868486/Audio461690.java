/*
 * Runs an Android screen that lists audio tracks, controls playback through a bound AudioService
 * and manages downloads through AudioCacheService, which it both starts and binds. onCreate builds
 * the playlist straight from resource arrays, or asks Audio461690_PlaylistManager to load or
 * expand it. That result comes back as a broadcast to PlaylistManagerReceiver, which replaces the
 * playlist field, passes it to the player service and redraws the RecyclerView. onStart binds both
 * services and registers four local broadcast receivers; onStop undoes all of this, so the service
 * fields and receivers are live only between those two calls. Player broadcasts drive the seek
 * bar, time labels, play and pause buttons and a blinking current-time label. Context menu actions
 * send tracks to ringtone setting, sharing, an info dialog and cache operations, and permission
 * round trips keep their request and track in pendingRequestCode and pendingTrackIndex until the
 * result callback arrives.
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
 * Acts as the click listener for the player control buttons and as the row click and row context
 * menu listener passed to PlaylistAdapter in refreshTrackList.
 */
public class Audio461690 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch colour that was not -1; onToolbarSwatchReady uses it to paint
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and the share handlers pass it
     * to AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Request code of a ringtone, notification or alarm request that is waiting for a permission
     * or settings result; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. It is kept here because neither
     * onRequestPermissionsResult nor onActivityResult carries the track; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; every
     * use checks it for null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * True once playerConnection has connected; onServiceDisconnected and onStop reset it.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so that onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Set in cacheConnection.onServiceConnected. Until then, the download and delete actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set only when the cache connection arrives; onStart binds again only while this is false,
     * and onStop resets it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Local, in-process broadcast manager shared by all four receivers; it is created in onCreate
     * before onStart registers them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache sync runs at a time. A new one starts only when this is null or has
     * finished, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the text shown in the title view. It is saved across recreation and compared with
     * the no_track string to decide whether broadcasts may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so that each new message replaces the text of
     * the same Toast.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and time labels, recomputed by applyColorTheme;
     * secondaryIconColor is a muted form used for inactive mode indicators.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again. Ringtone, notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * The list this screen shows. It may be replaced by the manager's playlist or by the service's
     * instance of the same playlist; the service is kept pointed at it through setPlaylist.
     */
    private Playlist playlist;
    /**
     * Visibility phase of the current-time label; the blinker flips it on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity. Metadata callbacks and toasts are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * refreshTrackList or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the next list refresh or service connection plays track 0 if the service is idle;
     * onCreate starts it as false.
     */
    private boolean restorePending;

    /**
     * Set when the system asks for a retained non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The playlist rows; refreshTrackList attaches a PlaylistAdapter to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is up. It is saved in the instance state, and the dialog's
     * OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Toolbar refresh item whose action view is expanded as a progress indicator; it is null when
     * the menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Text sections of the track info dialog, filled by onTrackInfoReady, saved and restored
     * across recreation, and read by onPrepareDialog; an empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog shows. It is parcelled into the
     * saved state and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Compared against an item's url by hasNewTrackHtml and stored under the key "LastBad7Html".
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch; onDestroy and the progress dialog's cancel handler cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Whether the track resources need the playlist manager's expansion instead of being built
     * directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes that item.
     */
    private boolean needRefresh;
    /**
     * Records a showRefreshItem call made before the menu existed, so that onCreateOptionsMenu can
     * expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    private MetadataLoader cacheServiceRef;
    /**
     * Vertical scroll offset of the info dialog, saved on recreation and reapplied once the dialog
     * is laid out.
     */
    int trackInfoScrollY;
    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /*
    Views
     */
    private SeekBar seekBar;
    /**
     * Views looked up on first use and cached. onStop clears titleView and seekBar, so the next
     * access finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The play and pause buttons share the same screen slot; updatePlayButtons shows exactly one
     * of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTypeForAnalytics() {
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

    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reads the class-name string array resource that the base activity uses for its parent
     * lookup.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461690_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour of -1 leaves the stored toolbar colour and the controls background
     * unchanged, but the icons are still re-tinted with titleTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // Only a real colour is copied to the controls strip, which is found under the same id as
        // the stub that onCreate inflates.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // When titleTextColor is -1, applyColorTheme derives the tint from the toolbar theme
        // instead.
        applyColorTheme(titleTextColor);
    }

    /**
     * Inflates the controls and wires their clicks, then restores saved state, reads the autoplay
     * extra, and either builds the playlist directly or asks the manager for it, depending on
     * whether the manager is busy and whether the tracks need expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, because every receiver registration goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461690_activity_title);

        /*
        Controls
         */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub. Once inflated, the stub is replaced in the view tree,
        // so this lookup finds it only in a fresh layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id declared in music_controls
            // instead of taking the stub's inflated id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so the empty controls area takes no
            // space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*
        Taps
         */
        if (playButton == null) {
            // Each button is looked up once and null-checked, so a layout without a given button
            // still works.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not cached in fields; onClick tells them apart by
        // view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The track list has a fixed size, so adapter changes do not make it re-measure itself;
        // rows are laid out vertically by the LinearLayoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An accent colour that was already resolved is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // Becomes true when a dialog was showing or a track info fetch was in progress before
        // recreation; it makes the playlist load below pass a max age of 0 instead of one day.
        boolean showDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog = showingTrackInfo;

            // The bundle keys in this block must match those written in onSaveInstanceState
            // exactly; a missing key restores null, false or the stated default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the info fetch was interrupted by recreation, so the dialog
            // state is treated as active.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showDialog = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461690_PlaylistManager.getCurrentPlaylist();
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text writes it to the view at once, before any broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags control the refresh menu item and the playlist path in the code
            // below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on a fresh start. After recreation the bundle is non-null, so an
        // autoplay request is not repeated after, for example, a rotation.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is missing, which means no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            @SuppressWarnings("UnusedAssignment")
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Restoring the first track is not requested from here; only autoPlayTrackIndex can start
        // playback on its own.
        restorePending = false;
        // When the manager is idle, this screen starts the work itself; otherwise it waits for the
        // manager's result broadcast.
        if (!Audio461690_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the list must go through the
            // manager's expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461690_track_types, R.array.Audio461690_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age passed with the load request: 0 while a dialog is being restored,
                // otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 0;
                if (!showingTrackInfo && !showDialog) {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Direct path: the list is built synchronously from the resource arrays, so
                // refreshTrackList can show it at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461690/playlist_60";
                Playlist.PlaylistExpander sources = expander.fromResources(this, R.array.Audio461690_track_files, R.array.Audio461690_track_titles, R.array.Audio461690_track_descriptions, R.array.Audio461690_track_types);
                sources.loadMode = Playlist.LoadMode.AUTOMATIC;
                sources.shuffleMode = getShuffleMode();
                sources.repeatMode = getRepeatMode();
                // The activity class name is used as the playlist id, which expandPlaylist also
                // uses, so both paths produce lists with the same id.
                sources.playlistId = getClass().getName();
                // The shuffle and repeat modes are taken from preferences before building, so the
                // new list starts in the saved modes.
                playlist = sources.build();
                refreshTrackList();
            }
        }
        else {
            // With the manager busy, a fresh start still needs to know whether the list is
            // expandable; a recreated screen already has these flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461690_track_types, R.array.Audio461690_track_files);
                needRefresh = playlistExpandable;
            }
            // If the running job is an expansion, the refresh progress shows now, or is deferred
            // until the menu exists.
            if (Audio461690_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize Ad banner
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded so it can be compared later.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the control colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Tints the controls with a primary colour and a muted secondary one; the shuffle and repeat
     * indicators start with the secondary tint, and the update icon methods later re-tint them by
     * mode.
     */
    private void applyColorTheme(int titleTextColor) {
        // -1 means derive the colour from the toolbar theme; if the theme attribute resolves to 0,
        // primaryIconColor keeps its previous value.
        if (titleTextColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, themeId);
                primaryIconColor = ThemeUtils.getControlColor(toolbarContext);
            }
        }
        else {
            primaryIconColor = titleTextColor;
        }
        // The secondary colour starts as the primary one and becomes a muted version only when a
        // toolbar theme is found.
        secondaryIconColor = primaryIconColor;
        // The theme lookup is repeated here because a caller-supplied title colour skips the first
        // lookup.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, themeId);
            secondaryIconColor = ThemeUtils.getMutedColor(toolbarContext, primaryIconColor);
        }

        // Play, pause, prev and next and the time labels get the primary colour; each view is
        // null-checked because the controls layout may lack it.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start muted; updateShuffleIcon and updateRepeatIcon switch them to
        // the primary colour when their mode is active.
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service, registers the player, ringtone, playlist and cache receivers,
     * starts and binds the cache service, and then syncs the controls. onStop reverses each of
     * these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere
        // takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Only one bind is in flight at a time; playTrack uses the same two flags before it binds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is delivered through bindService;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop sets them back to null, so each start
        // and stop pair registers each one exactly once.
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

        // Result broadcasts from SetRingtoneService after setSystemSound starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager reports load, save and expand outcomes and errors on these actions;
        // PlaylistManagerReceiver reacts to each.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The same intent serves startService and bindService; cacheConnection receives the
            // binder.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service's loaded, downloaded and deleted events redraw the rows, and the
        // loaded event also starts a cache sync.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Without a service reference this shows the idle "no track" state; onServiceConnected
        // runs it again once the binder arrives.
        refreshPlayerUi();
    }

    /**
     * Brings an expandable list up to date after the screen has been stopped; a directly built
     * list needs nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad restart hook also runs only for expandable lists.
        if (playlistExpandable) {
            AdManager.onRestart();

            // EXPANDED repeats the expansion, and SAVED reloads the saved file with a one-day max
            // age; any other status leaves the list as it is.
            PlaylistStatus status = Audio461690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day in milliseconds, 86,400,000, the same limit onCreate uses.
                long maxAge = 24 * 60 * 60 * 1000L;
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

    /**
     * Every pause stores the list scroll position, the playback state and the current track, so a
     * later restoreListPosition finds the latest values.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Committed synchronously through SharedPreferences.commit inside savePlaybackState.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down everything onStart set up, and saves an expandable playlist unless the manager is
     * already busy saving or expanding it.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so that a second save does not race
        // with that work.
        if (playlistExpandable && !Audio461690_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads playlist and cacheService, so it is cancelled before the connections
        // go away; onPostExecute checks isCancelled and then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that has not connected yet still has to be unbound, so the binding flag counts as
        // well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Matches the cache bind in onStart. The service also stays started, so its downloads
        // continue after this unbind.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so that setTrackTitle and the seek bar code look them up again
        // after restart.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred flag.
        hideRefreshItem();
    }

    /**
     * Cancels an in-flight metadata fetch so that its callback does not post dialogs to a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // onSaveInstanceState has already run by this point, so clearing the item here leaves the
        // saved copy intact.
        pendingItem = null;

        audioService = null;

        // Stops the blink timer so that it no longer toggles the current-time label.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Set when the system retains non-configuration state, which happens during a configuration
     * change; the superclass's retained object is passed through unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every restorable field under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when an info fetch is in progress; onCreate treats its presence as a request
        // to show a dialog again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Text sections are saved even when no dialog shows, so the dialog can be rebuilt with the
        // same content later.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Empty, and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts the manager's EXPAND job, passing the track resource ids and the save file name. The
     * result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461690_PlaylistManager.class);

        // The playlist shell gets the same file name, modes and id as the direct path in onCreate,
        // but no track resources; the manager receives those ids through the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461690/playlist_60";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Published to the manager's static slot before the service starts, so the job finds it
        // already in place.
        Audio461690_PlaylistManager.setCurrentPlaylist(expander.build());

        // Each extra passes a resource id, not the array contents; the manager resolves them.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461690_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461690_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461690_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461690_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461690_playlist.json");
        // Asks the manager to save the result once it has been expanded, so the PLAYLIST_EXPANDED
        // handler does not save it again.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Started, not bound, so the expansion runs to completion independently of this screen's
        // lifecycle.
        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows the current playlist in the list and restores the scroll position, then consumes a
     * pending autoplay or restore request once the service is bound.
     */
    private void refreshTrackList() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its context, row click listener
        // and context menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio461690);
            recyclerView.setAdapter(adapter);
        }
        else {
            // getAdapter returns a PlaylistAdapter here because only this method sets the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by savePlaybackState, or to row 0.
        restoreListPosition();

        // Without both a list and a service, the autoplay and restore requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Autoplay takes priority over restore.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list. For example,
                // with autoPlayTrackIndex 3 and the service stopped, track 3 plays; if the service
                // is paused on this same list, nothing plays.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not it played, so the request is honoured at most once.
                autoPlayTrackIndex = -1;
            }
            else if (restorePending) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            restorePending = false;
        }
    }

    /**
     * The adapter reports the row index; for example, a tap on the third row plays track 2.
     */
    @Override
    public final void onItemClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) return;
        playTrack(track);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the tapped track current in the activity's list and sends the service a play command
     * for it; without a bound service, only the list index changes.
     */
    private void playTrack(int track) {
        // The index changes even when the service is missing, so the rows can mark the selected
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item comes from the adapter, which shows the same playlist object; a null adapter or
        // item sends no command.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The whole list is handed over so that next, previous, shuffle and repeat run on
                // the service's copy.
                audioService.setPlaylist(playlist);
                // Resets the service's start index and clears its pending-start flag before the
                // explicit play command.
                audioService.startIndex = 0;
                audioService.setStartPending(false);
                // Started through startService so playback outlives this screen; TRACK_INDEX tells
                // the service which entry to play.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", track);
                startService(intent);
                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // If the connection has dropped, this rebinds with the same play intent; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list position and playback
     * state go to the separate activity-private file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's list and the indicator, then persists
     * it. The toast appears only for non-empty messages, so menu choices that pass null show none.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        // commit writes synchronously, so getRepeatMode returns the new mode right away.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_REPEAT_MODE, newRepeatMode.name());
                // getSavedRepeatMode parses the enum name written here, so renaming a RepeatMode
                // constant makes stored values fail to parse.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list and persists it; the
     * service list is shuffled only when it does not match the activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Turning shuffle on reorders the list immediately; SEQUENTIAL only sets the mode and
            // makes no reorder call here.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own list, so its mode is set separately.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when isIdenticalTo reports the service list matches the activity's list,
                // which has just been shuffled; with no activity list, the service list is always
                // shuffled.
                if (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_SHUFFLE_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. The fallbacks to the list, then the service, then OFF are used
     * only when getPrefs returns null, because getSavedRepeatMode otherwise always returns a
     * value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // With nothing stored, the saved value is already OFF, the default passed to getString.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name, defaulting to "OFF".
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(SHARED_PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads the stored name under the "PLAYLIST_MODE" key, defaulting to "SEQUENTIAL"; an unknown
     * name throws in valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(SHARED_PREFERENCE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the first fully visible row that savePlaybackState recorded.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved.
            int index = prefs.getInt(SHARED_PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the scroll position, the playback state and the current track index to this activity's
     * own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Uses the first row that is fully on screen, so a partly scrolled top row is not
            // restored as the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example when the list
            // is empty; it is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SHARED_PREFERENCE_LIST_INDEX, index);
                    if (playlist != null) {
                        // The enum name and current index are stored only when a playlist exists;
                        // otherwise only the list index is written.
                        editor.putString(SHARED_PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt(SHARED_PREFERENCE_CURRENT_TRACK, track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins or removes the share action, and keeps the refresh item only when a refresh is
     * possible, expanding it at once if a progress request came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its share icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because showRefreshItem and hideRefreshItem can only work
        // on the item after the menu is built.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a showRefreshItem call that arrived while refreshItem was still null.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            // Removing the item and nulling the field makes later show and hide calls no-ops.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off", and any other mode checks "on".
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Any mode not listed falls through to OFF. For example, ONE_TRACK checks
                // repeat_mode_single.
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; anything not marked handled goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the "no current track" message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat choices need a playlist; without one, they fall through to the
            // superclass.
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

            // Saves the scroll position first, because the expansion replaces the list and
            // refreshTrackList then restores the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Builds share text from what the service is playing, otherwise from the activity
            // list's current item, otherwise from the app name, and sends it as plain text.
            case R.id.share:
                String shareString = "";
                // The service's view is used only when it has a loaded track, whichever list that
                // track belongs to.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The placeholder "no track" text is not shared.
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, audioTitle);
                    }
                    // A shareable url is appended after a space. For example, title "X" and url
                    // "u" give the listening_to text for "X", then " u".
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in the listening_to string.
                    shareString = buildShareText(playlist.getCurrentItem());
                }
                // The app-name fallback covers a loaded track with neither title nor shareable
                // url, and the case with no usable source at all.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;

            // The shuffle choices leave handled false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // A stop command is sent to the service only when it is bound, but the item is always
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tests whether the service holds this activity's playlist, not whether audio is currently
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a row's menu. Each entry's item id is the track index and its group id is the action,
     * which is how onContextItemSelected decodes it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry requires a real item; with a null item, the header falls back to
                // a generic title.
                menu.add(GROUP_INFO_ID, track, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, as reported by hasPhoneRadio.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(GROUP_PHONE_RINGTONE_ID, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND_ID, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND_ID, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE_ID, track, 0, R.string.audio_context_menu_share);
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            AudioItem cacheEntry = playlist != null ? playlist.getItem(track) : null;
            // Live streams and items that are not downloadable get no cache entries.
            if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
                // Without a bound cache service, the state counts as NONE, so the download entries
                // appear and their handlers fall back to intents.
                CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
                // A cached file offers deletion; an active download offers cancellation; any other
                // state offers "download and play" and plain download.
                if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
                    menu.add(GROUP_DELETE_ID, track, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD_ID, track, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    // Both download entries use the same track id and differ only in group.
                    menu.add(GROUP_AUTOPLAY_ID, track, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_DOWNLOAD_ID, track, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Each known group
     * returns true even when its guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set by onCreateItemContextMenu.
        final int track = item.getItemId();
        Intent intent;
        // Items without an index go to the superclass.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three sound groups share one flow: if the app can already write system settings
            // (always true before API 23), it goes straight to the storage permission check;
            // otherwise it asks for the write-settings grant first, and onActivityResult resumes.
            case GROUP_PHONE_RINGTONE_ID:
                if (ringtoneAllowed) {
                    // The request code carries the sound type through the asynchronous permission
                    // callbacks.
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_WRITE_PHONE_RINGTONE, track);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_PHONE_RINGTONE, track);
                    }
                }
                return true;
            case GROUP_NOTIFICATION_SOUND_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_WRITE_NOTIFICATION_SOUND, track);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_NOTIFICATION_SOUND, track);
                    }
                }
                return true;
            case GROUP_ALARM_SOUND_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_WRITE_ALARM_SOUND, track);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_ALARM_SOUND, track);
                    }
                }
                return true;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // pendingItem.
            case GROUP_INFO_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // Must be set before showDialog, because onPrepareDialog reads it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            // Builds share text for the chosen row; if nothing usable comes back, it uses the app
            // name.
            case GROUP_SHARE_ID:
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            String sendString = buildShareText(audioItem);
                            if (sendString.length() == 0) {
                                sendString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sendString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Play and resume both go through playTrack.
            case GROUP_PLAY_ID:
                playTrack(track);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_RESUME_ID:
                playTrack(track);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            // Pause, and stop below, act only when the service plays this list and the row is its
            // current track, so tapping another row does not pause the playing one.
            case GROUP_PAUSE_ID:
                if (audioService != null) {
                    // isCurrentIndex is checked on the activity's list, which shares its id with
                    // the service's list.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case GROUP_STOP_ID:
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Rewinds to zero: the current track seeks in the service, and any other track only
            // has its saved cache progress reset.
            case GROUP_SEEK_ZERO_ID:
                if (audioService != null && playlist != null) {
                    // The current track both seeks the player and resets its stored progress, so
                    // the row and the player agree.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(track), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (cacheService != null) {
                        // A track that is not playing has only its stored progress reset, and the
                        // rows redraw.
                        cacheService.setProgress(playlist.getUrl(track), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Queues a download without autoplay, either directly or through an intent if the
            // cache service is not bound yet.
            case GROUP_DOWNLOAD_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // A bound service takes the url directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts the service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        }
                        else {
                            // The application context is used so that the request does not hold on
                            // to this activity.
                            Intent getIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            getIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(getIntent);
                        }
                    }
                }
                return true;
            // Downloads the track and, once the download completes, has the cache service fire a
            // PendingIntent that plays it.
            case GROUP_AUTOPLAY_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Construct the action for autoplaying
                        int autoPlayRequestCode = RequestCodes.next();
                        // The play intent carries the track index, player type 0, playlist id,
                        // manager prefix, optional title and a playlist load PendingIntent, so
                        // that it can work after this screen is gone.
                        Playlist autoPlaylist = this.playlist;
                        String title = audioItem.title;
                        // Addressed to AudioService with the explicit PLAY action, unlike
                        // playTrack, which uses the service's getPlayAction.
                        intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461690_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        // The manager load intent for the saved list file is wrapped as its own
                        // PendingIntent and nested in the play intent.
                        Intent loadIntent = Audio461690_PlaylistManager.createLoadIntent(this, "Audio461690_playlist.json");
                        // Fresh request codes from RequestCodes.next keep this PendingIntent and
                        // the play one from matching earlier ones. With flags 0, a match with an
                        // equal intent would reuse the old extras.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        // The play command itself is deferred: the cache service fires this
                        // PendingIntent instead of playing now.
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
                        // A null PendingIntent shows the "unable to start audio service" error
                        // instead of queueing.
                        if (pendingIntent != null) {
                            // Bound: enqueueDownload is given the url, the flags false and true,
                            // and the PendingIntent; unbound: a DOWNLOAD intent carries AUTOPLAY
                            // true and the PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent getIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                getIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                getIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                getIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(getIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Cancellation needs the bound service; there is no intent fallback.
            case GROUP_CANCEL_DOWNLOAD_ID:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Deletes the cached file, through the binder when available or through a DELETE
            // intent otherwise.
            case GROUP_DELETE_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Ensures the storage permission before setting a system sound. When it is already granted,
     * the sound is set at once; otherwise the request code and track wait in the pending fields
     * for onRequestPermissionsResult.
     */
    private void requestWritePermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        // Storing the pending values first lets the dialog listeners and the permission callback
        // use them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the app explains first, and only OK launches the
            // system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with pendingRequestCode, so the result arrives under
                // the same code; Cancel, other buttons or a dismissal clear both pending fields.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses the field rather than the requestCode parameter,
                                    // because the listener runs later.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461690.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Negative or unexpected buttons drop the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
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
                        });
                return;
            }
            else {
                // Without a rationale, the system request is shown directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        // Permission has already been granted
        switch (requestCode) {
            // The request code selects the RingtoneManager sound type to set.
            case REQUEST_WRITE_PHONE_RINGTONE:
                setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_NOTIFICATION_SOUND:
                setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_ALARM_SOUND:
                setSystemSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete on this path, so the pending fields are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Finishes a storage permission request using the track saved in pendingTrackIndex, because
     * the callback only carries the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PHONE_RINGTONE:
                // An empty result array, as delivered for an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains, then on OK opens the system write-settings screen for this package;
     * onActivityResult continues under REQUEST_SYSTEM_SETTING_PERMISSION.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        // Cancel or dismissal clears the pending request, so a later settings result does nothing.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app screen named by the
                        // package: data uri.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this uri must match the installed application's, or
                        // the settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTING_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // The click listener handles both buttons; the cancel listener handles dismissal.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a user grant, checked by
     * Settings.System.canWrite; earlier versions need no grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Completes an info fetch. It clears the pending state, then on the handler's thread removes
     * the progress dialog, fills the dialog text from the item and any stream metadata, and shows
     * the info dialog.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata info) {
        // Cleared at once, so that a save that follows no longer records a fetch in progress.
        pendingTask = null;
        pendingItem = null;

        // Dialog work is posted instead of run inline, so it runs on the handler's thread, the one
        // that created the activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismissDialog, so that the managed progress dialog is not
                    // restored later.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // A null result, or ShoutcastMetadata.empty(), shows only the item title with no
                    // stream block.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        // There is some shoutcast info to display
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title "Radio" and song title "Tune" give "Radio", two
                        // line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            // The item title is always kept, and the stream's song title is
                            // appended only when non-empty.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects "online", and zero selects "offline"; listener
                        // counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // No shoutcast information
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item, whatever the metadata result.
                    trackInfoDescription = item.description;
                    // A new result starts the dialog at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    Audio461690.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. The progress dialog uses it to
     * skip the stream info fetch for that url.
     */
    private boolean hasNewTrackHtml(String url) {
        // For example, while lastBadHtml is null, every non-null url counts as new, and a null url
        // never does.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: the track info dialog, whose view is kept in trackInfoView,
     * and an indeterminate progress dialog that can cancel the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // The view is inflated once per dialog creation; onPrepareDialog fills it each time
            // the dialog is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // The progress dialog is cancelable, so back-press ends the fetch through the listener
            // below.
            case DIALOG_TRACK_INFO_PROGRESS:
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                ((ProgressDialog)dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task is running; it cancels the task, drops the item
                        // and removes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            // Unknown ids go to the superclass.
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Fills the info dialog from the text fields, or starts the metadata fetch that matches the
     * pending item's kind when the progress dialog opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            // Runs only while showingTrackInfo is true and the view exists; otherwise the dialog
            // keeps its previous content.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the "no title" string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text view. All three show
                    // when the text is non-empty and all three are hidden otherwise; this pattern
                    // repeats for album, year, stream and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, because
                            // the other sections sit above it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the dialog has been laid out:
                                // 0 for a new result, the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Picks the fetch by item kind: live stream, packaged asset or remote file. Each path
            // ends in onTrackInfoReady or in an error toast.
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Captured in a final local, so the listeners use this item even if pendingItem
                // changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream metadata task unless hasNewTrackHtml rejects the
                    // url.
                    if (item.streamType.isLive()) {
                        // A rejected url skips the network and goes straight to the empty result,
                        // which shows only the title.
                        if (hasNewTrackHtml(item.url)) {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    onTrackInfoReady(item, info);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.url);
                        } else {
                            // Called synchronously here, so the info dialog is posted before this
                            // preparation returns.
                            onTrackInfoReady(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                onTrackInfoReady(item, info);
                            }
                        };
                        // Packaged assets are read through a file descriptor; any other non-live
                        // item is fetched by url.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.url;
                                // Asset urls are relative to the playlist's folder; a null or
                                // empty folder leaves the path unchanged.
                                String topFolder = playlist != null ? playlist.folder : null;
                                // For example, folder "tracks" and url "a.mp3" open the path
                                // "tracks/a.mp3".
                                if (topFolder != null && !"".equals(topFolder)) {
                                    path = topFolder + "/" + path;
                                }
                                // openFd throws an IOException when the asset is missing, and also
                                // when it is stored compressed in the package; the catch below
                                // handles both.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // The stack trace is printed, then the pending state is cleared
                                // and the failure is shown as a toast naming the track.
                                ex.printStackTrace();
                                // Clearing the pending task and item marks the fetch as finished,
                                // so a later save does not record it as in progress.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(Audio461690.this, getString(R.string.error_no_track_info_for_file, item.title), Toast.LENGTH_LONG);
                                            if (toast != null) {
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are fetched by url on the task.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else if (handler != null) {
                    // An item lost before preparation, so pendingItem is null, only reports an
                    // error.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio461690.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Resumes a sound request after the user returns from the system write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTING_PERMISSION:
                // The result code is ignored; the grant is checked directly, because this settings
                // screen does not report one.
                if (canWriteSettings()) {
                    // The user has allowed this permission
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // With write access granted, the saved request continues to the storage
                        // permission step.
                        requestWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // The user denied this permission
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every request code also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless telephony reports PHONE_TYPE_NONE, as on a device without a phone radio. A
     * missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // On a device without a radio, the ringtone menu entry is hidden and setSystemSound
        // rejects TYPE_RINGTONE.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams and the phone
     * radio, then asks SetRingtoneService to install the track as the given sound type; each
     * failed check shows its own toast.
     */
    private void setSystemSound(final int track, final int ringtoneType) {
        // External storage must be mounted read-write before anything else is checked.
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
                if (item != null) {
                    // A live stream cannot be installed as a sound.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds pass this check.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the folder lets the service resolve asset paths as
                        // onPrepareDialog does.
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error messages.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Callers pass only the three RingtoneManager constants; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means mounted read-write, so read-only media return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats an item as "title (artist, album, year)", leaving out empty parts and the
     * parentheses when all three are empty, appends a shareable url, and wraps the result in the
     * listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareString = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioArtist = item.artist;
                String audioAlbum = item.album;
                String audioYear = item.year;
                // A part counts as present only when it is non-null and non-empty.
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                // For example, title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)"; album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    audioTitle += " (";
                    if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasAlbum) {
                            audioTitle += ", ";
                            audioTitle += audioAlbum;
                        }
                        if (hasYear) {
                            audioTitle += ", ";
                            audioTitle += audioYear;
                        }
                    }
                    else if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasYear) {
                            audioTitle += ", ";
                            audioTitle += audioYear;
                        }
                    }
                    else if (hasYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }
                // The url is appended after a space only when the item allows it to be shared.
                shareString = audioTitle;
                // isUrlShareable decides whether a url is added after the title.
                if (item.isUrlShareable()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item.url;
                }
            }
            else {
                // With no title, the url alone is used if present; otherwise the text stays empty.
                String audioUrl = item.url;
                if (audioUrl != null && audioUrl.length() > 0) {
                    shareString = item.url;
                }
            }
        }
        // Wrapped even when empty, so callers get the template text around an empty value.
        shareString = getString(R.string.listening_to, shareString);
        return shareString;
    }

    /**
     * Routes control clicks. Play, pause and stop go to the service; prev and next go to the
     * service only while it plays this list and otherwise move the activity's list index; shuffle
     * toggles its mode and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play requires a bound service; nothing binds it from here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, it moves to the previous track itself.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Otherwise only the highlighted index moves back and the rows redraw;
                    // playback does not start.
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                // Next behaves the same way, using the MANUAL advance reason for the local list.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Only these three modes change anything; any other value leaves the repeat mode
                // as it is.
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

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newList) {
        // A missing service or list makes this a no-op.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Compares against the playlist field, which callers set to newList just before,
                // so an identical service list skips the index search.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // When the service plays a different list, it is left alone and the new list
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is used only when newList's item at that index is the
                    // item the service reports as current. Otherwise that item is searched for in
                    // newList, first as an item and then by its url as id. -1 means it was not
                    // found, or the service has no current item.
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 where newList's item 4 is another track, and
                    // the playing item found at 6, makes 6 current in newList.
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.areSameTrack(newList.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistTrackIndex = newList.indexOf(currentItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newList.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(servicePlaylistTrackIndex)) {
                        newList.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // Copies the service's playback state, so the rows can show it.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service holds no list; then newList is handed over without any
            // index matching.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-tints both indicators from the effective modes; preferences win over the list and the
     * service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists in its
     * cache directory; it is called from the sync task's background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On the cache service's LOADED broadcast it starts a sync unless one is already running;
     * every cache broadcast redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished task cannot be executed again, so a new CacheSyncTask instance is created
            // each time.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
            // Redraws even for events that start no sync, so download and delete states show at
            // once.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered and cleared in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    /**
     * Mirrors player broadcasts in the controls, for this activity's list only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so a
            // different list playing does not change these controls.
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    // Preparing shows the new title and the pause button and rewinds the progress
                    // display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is found again if an earlier onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, unless the title already reads "no
                        // track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing syncs the whole control strip, which also restarts the once-a-second
                    // position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the rows, so the per-row state indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". When the player is stopped and the title shows
                // anything other than "no track", the title is blanked instead of updated.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // This matches the Stopped case above, so a late text change does not bring a
                    // title back after a stop.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a null message changes nothing.
                final String errorText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: it adopts a loaded or expanded list, expands when a load
     * fails, and collapses the refresh progress on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced; a service with no list also
                // counts as playing this list.
                boolean playingThisList = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the list is swapped, so preferences override whatever
                // the loaded file contained.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager publishes its result in a static slot; a null slot leaves the
                // current list untouched.
                Playlist newList = Audio461690_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // Keeps the service's current track when the service plays the same list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    // Publishes the adopted list to the manager and writes it back to the file.
                    savePlaylist();

                    // The list is handed to the service again only when it was playing this list,
                    // or had none, before the swap.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // A paused player on this list resumes blinking after the refresh.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, but without saving, because the expand request already
                // asked the manager to save.
                boolean playingThisList = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newList = Audio461690_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // syncServicePlaylist runs before the list redraws, so the current track is
                    // already set when the rows draw.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateModeIcons();

                    // As for a load, the list is handed to the service only when it was playing
                    // this list or had none.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress collapses even when no list came back.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // noop
            }
            else if ("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; an unknown name throws in
                // valueOf.
                final String statusText = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING changes the screen, by collapsing the refresh progress;
                    // load and save errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Ends the progress that expandPlaylist started.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the player service binder, then reconciles the activity's list with the service's
     * and runs any pending autoplay or restore.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the Service.
         *
         * @param name    The concrete component name of the service that has been
         *                connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; its reference may yield null,
            // which the checks below tolerate.
            ServiceBinder binder = (ServiceBinder)service;
            // Once this is set, the refresh below and the broadcast handlers can query the
            // service.
            audioService = ((AudioService)binder.serviceReference.get());
            serviceBound = true;

            // Make sure the player UI reflects what is really happening
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // A service with an empty or missing list takes the activity's list; a service playing
            // the same playlist has its instance adopted by the activity and the adapter, so both
            // share one current index and state.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // The service's start index and pending-start flag are reset in both cases.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // After this, changes through the activity also change what the service plays.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The autoplay index takes priority over restore, and either is consumed once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    restorePending = false;
                }
                else if (restorePending) {
                    // Automatically play first track of current playlist
                    playTrack(0);
                    restorePending = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateModeIcons();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioService field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder and selects the cache file this screen uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the Service.
         *
         * @param name    The concrete component name of the service that has been
         *                connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Expected to be this app's ServiceBinder, like the player connection's.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // selectCache runs first, so the merge call that follows acts with the cache already
            // selected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461690_cache.dat");
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value; only the bound flag and the reference field are
            // cleared.
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Polls the player position once a second while it plays, rescheduling itself on the seek bar.
     * It stops when playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // An unknown position (-1) shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop on a pause or stop;
                    // refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each timer tick flips the current-time label's visibility. The first tick hides the label,
     * because blinkState starts false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the label on one tick and hides it on the next, then flips blinkState.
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
     * Expands the refresh item's action view as progress, or records the request in
     * startProgressWhenReady when the menu does not exist yet.
     */
    private void showRefreshItem() {
        // When the menu exists, the request is applied at once and the deferred flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if shown and always cancels any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. While the service plays this list, it shows
     * duration, position and title and wires seeking; otherwise it resets to the idle "no track"
     * state.
     */
    private void refreshPlayerUi() {
        // Always looked up again, since onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only for this activity's list; another list playing leaves them
            // idle.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track, the bar is enabled but stays at zero.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only do this if there is no title view or if the status text is 'No track'
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Skipped when a title is already shown, so that text pushed by broadcasts
                        // is not overwritten.
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // An unknown duration (-1) shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second position polling while audio plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh; user drags seek the service only while it plays this
                // list, and the time label follows every drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int position, boolean fromUser) {
                        // Programmatic progress updates have fromUser false, so they never cause a
                        // seek.
                        if (fromUser && audioService != null) {
                            // synch visual and audio position
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar, play button, zero times, "no track" title, no
                // blinking, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillies) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.action.LOAD", null, this, Audio461690_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461690_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillies);
        startService(intent);
    }

    /**
     * Asks the manager to save the current list to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461690.PlaylistManager.action.SAVE", null, this, Audio461690_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461690_playlist.json");
        // The intent carries only the file name, so the list goes through the manager's static
        // slot before the service starts.
        Audio461690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a short toast, reusing one instance, so rapid mode toggles replace the text instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and gets its message from setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows either play or pause, never both.
     */
    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the caller reports playing and the service holds this list; for
        // example, audio playing from another list still shows play here.
        boolean handled = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (handled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (handled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the existing drawable with the primary colour; SEQUENTIAL and any other value
     * reset the shuffle icon with the muted colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // The shuffle case keeps the current drawable and changes only its tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon muted; ONE_TRACK shows the repeat-one icon in the primary
     * colour; ALL_TRACKS shows the plain icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // Any value not listed gets the same treatment as OFF.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the label up on first use and ignores the call if the layout has none.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup for the current-time label; the blinker toggles this same view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        // Saved under "StatusText" and checked by the Stopped and now-playing handlers.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts the blink timer; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer and leaves the label visible. It does nothing while currentTimeView has
     * never been looked up, so the timer keeps running until the label exists.
     */
    private void stopBlinking() {
        if (blinker != null) {
            // Restoring visibility matters because a stop can land on the hidden phase of a blink.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Redraws the rows only when the pass changed a state and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A task cancelled by onStop does not touch the views.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread. It checks each playlist item's cache entry against the
         * files on disk, starts queued downloads when auto-download is on, and marks the player's
         * current item as playing, streaming or paused.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reads the playlist field when the pass starts; the loops below read the field again.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Without a bound cache service, nothing is checked and the result is false.
            if (currentPlaylist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a player, the pass also covers play states; without one, only file presence
                // is checked.
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list plays, an empty item stands in for the current one, so
                    // isCurrent is computed against a placeholder.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Checks isCancelled on every item, so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Only urls already known to the cache service get their file state
                            // corrected.
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, and is reset to NONE otherwise; either way the
                                    // pass reports a change.
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the corrections above, so it may be
                                // one the service has already replaced.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // player's current one becomes STOPPED.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item on this list gets STREAMING or PLAYING
                            // while audio runs, or PAUSED when paused.
                            if (playingThisList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused is skipped
                                    // without being marked as changed.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player-less pass: it corrects only file presence, with the same rules as
                    // above.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded item whose file is present needs no change.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(url, false);
                                } else {
                                    // Items neither flagged as downloaded nor in the DOWNLOADED
                                    // state are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any state was written, which makes onPostExecute redraw.
            return changed;
        }

        /**
         * Empty; a cancelled pass leaves the rows as they are.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keys in the activity-private preferences used by savePlaybackState and restoreListPosition.
     */
    private static final String SHARED_PREFERENCE_LIST_INDEX = "listIndex";
    private static final String SHARED_PREFERENCE_PLAYER_STATE = "playerState";
    private static final String SHARED_PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Mode keys live in the named file from getPrefs; their values are enum constant names.
     */
    private static final String SHARED_PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String SHARED_PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Context menu group ids. Each identifies one action and must stay distinct from the others,
     * because onContextItemSelected switches on the group.
     */
    private static final int GROUP_INFO_ID = 6;

    private static final int GROUP_SHARE_ID = 4;

    private static final int GROUP_NOTIFICATION_SOUND_ID = 2;

    private static final int GROUP_PHONE_RINGTONE_ID = 1;

    private static final int GROUP_ALARM_SOUND_ID = 3;

    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_RESUME_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;

    private static final int GROUP_SEEK_ZERO_ID = 18;

    private static final int GROUP_DOWNLOAD_ID = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int GROUP_DELETE_ID = 19;

    private static final int GROUP_AUTOPLAY_ID = 11;

    /**
     * Codes used both for the permission request and as pendingRequestCode; each selects the sound
     * type passed to setSystemSound.
     */
    private static final int REQUEST_WRITE_PHONE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;

    /**
     * Result code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_SETTING_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
}
