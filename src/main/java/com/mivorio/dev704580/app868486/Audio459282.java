/*
 * Lists audio tracks and drives playback through a bound AudioService, with downloads on a bound
 * AudioCacheService and playlist loading, expanding and saving done by
 * Audio459282_PlaylistManager. The playlist is either built from resource arrays in onCreate or
 * announced later by a local broadcast and then read from the manager's static current playlist,
 * shown through the adapter and handed to the service. onStart binds both services and registers
 * four receivers and onStop undoes them, so broadcast-driven UI updates happen only while the
 * screen is started. Shuffle and repeat live in shared preferences and are pushed to both
 * playlists, and row context menus offer metadata dialogs, sharing, downloads and setting a system
 * sound.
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

import com.mivorio.dev704580.app868486.AudioService.PlaybackState;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the adapter's row click
 * and row context menu listener, which is why updatePlaylistView passes this for all three
 * listener arguments.
 */
public class Audio459282 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //<editor-fold defaultstate="collapsed" desc="Static Fields">
    private static boolean enabledByDefault = true;
    /**
     * One static checker is shared by every instance of the activity; isParentReachable asks it
     * with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //<editor-fold defaultstate="collapsed" desc="Constants">
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids name the action while each entry's item id carries the row position,
     * which onContextItemSelected reads back with getItemId; the group values must stay distinct
     * because the switch there dispatches on them.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_SHUFFLED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Permission request codes are stored in pendingPermissionRequest, passed to
     * requestPermissions and switched on in requestStoragePermission and
     * onRequestPermissionsResult; -1 in the pending field means no request is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code the write-settings screen returns with; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog: onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills it, and preparing DIALOG_GETTING_TRACK_INFO is the step that starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Values for use with local broadcast managers:
    private static final String INTENT_PLAYLIST_LOADED = "com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These five actions are the ones PlaylistManagerReceiver is registered for in onStart and
     * compares against in its onReceive.
     */
    private static final String INTENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_PLAYLIST_SAVED = "com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_PLAYLIST_ERROR = "com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.broadcast.ERROR";
    /**
     * Actions registered for SetRingtoneReceiver in onStart.
     */
    private static final String INTENT_RINGTONE_SET = "com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET";
    private static final String INTENT_RINGTONE_ERROR = "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR";
    //</editor-fold>
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Themes">
    int accentColor = -1;
    /**
     * Color for the player's icons and texts; applyThemeColors replaces it from the toolbar theme
     * or from the swatch text color, and the shuffle and repeat icons take it in their on states.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Muted form of toolbarThemeColor computed in applyThemeColors; the shuffle and repeat icons
     * use it for their off states.
     */
    private int activeIndicatorColor = -536870913;
    /**
     * Last background color from onToolbarSwatchReady, painted on the player controls bar.
     */
    private int toolbarSwatchColor;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Member Fields">
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState,
     * restored in onCreate and reapplied by onPrepareDialog; every fresh metadata load resets it
     * to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // Formatted title
    /**
     * Texts for the rows of the track info dialog; onPrepareDialog hides a row's heading, divider
     * and text when its string is null or empty, and all of them survive recreation through the
     * saved state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null means the progress dialog is up. It is saved
     * as a Parcelable, so after recreation onCreate can tell a fetch was under way and treats
     * track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each result handler clears it when the fetch ends.
     */
    MetadataTask trackInfoTask;
    /**
     * A live item whose URL equals this value gets empty metadata without any fetch. It survives
     * recreation under its saved key, and volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastFailedTrackUrl;
    /**
     * True when the resource arrays call for expansion by the playlist manager; then the list is
     * loaded from and saved to the manager's JSON file, onRestart reloads or re-expands it and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and the service are available;
     * onServiceConnected and updatePlaylistView clear it after acting.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Request code and row position carried across the rationale dialog, the system permission
     * prompt and the write-settings screen; both go back to -1 once the request finishes or is
     * refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingMenuPosition = -1;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Member Fields specific to this activity">
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, created on first use.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Row to start from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and updatePlaylistView first has both a playlist
     * and the service uses it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Playlist view">
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * The menu's refresh item, or null before the menu exists or when needRefreshAction removed
     * it; both refresh animation methods check for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Controls">
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily by their setters; onStop and playTrackAt drop titleView,
     * and updatePlaybackUi looks seekBar up again on every call.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Playlist and Services">
    private Playlist playlist;
    /**
     * Service instance taken from the binder on connect; null until then and set back to null in
     * onDestroy, so most methods check it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private CacheStateTask cacheStateTask;
    private MetadataLoader metadataLoader;
    /**
     * serviceBinding is set before bindService and serviceBound on connect; onStart binds only
     * when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects; onStart starts and binds it again only while this is
     * false.
     */
    private boolean cacheServiceBound;
    /**
     * These flags gate both the context menu entries and their handlers; the three sound options
     * start disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Handler and Timers">
    private final Handler handler = new Handler();
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
     * current time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing and leave blinkVisible
            // unchanged.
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
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Service connections and receivers">
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on binding: stores the service, refreshes the player bar, reconciles the activity's
        // list with the service's and only then consumes any pending auto play, so a started track
        // belongs to the reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // While the service is paused on this list, any blinking of the time text is stopped
            // so the paused position stays readable.
            if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (null != blinkTimer) {
                    blinkTimer.stop();
                }
            }
            // With no list on the service, or an empty one, this list is handed over. When the
            // service's list passes isSamePlaylist, the activity adopts the service's instance and
            // gives it to the adapter, so both read one object's current index and state. A
            // different, non-empty list on the service is left untouched.
            if (null != playlist && null != audioService) {
                Playlist p = audioService.getPlaylist();
                if (null == p || 0 == p.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    // Update the playlist in the adapter:
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(p);
                    }
                }
                // An auto-play index from the launch intent wins over playFirstPending; both are
                // cleared once a track has been started.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from the preference-backed modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still refers to the old instance until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects the shared cache file and then merges and deletes the
     * activity-named one; a disconnection also drops metadataLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio459282_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };
    //</editor-fold>

    boolean showingTrackInfo;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459282_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls, sets up the list, restores saved state, reads the auto-play extra and
     * then either asks the playlist manager for the list or builds it straight from resources;
     * theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459282_activity_title);

        // <editor-fold defaultstate="collapsed" desc="Initialize Controls">
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout instead of taking the stub's, which onToolbarSwatchReady relies on
        // when it looks up music_controls.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (null == v) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button that exists gets this activity as its click listener; onClick tells them
        // apart by view id.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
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
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Initialize RecyclerView">
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so setHasFixedSize lets it skip
        // measuring itself again on adapter updates.
        playlistView.setHasFixedSize(true);
        // Create a linear layout manager:
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Handle states">
        if (accentColor == -1) accentColor = AppUtils.getAccentColor(this);
        // Tracks whether track info is shown or being fetched; when true, the playlist load below
        // asks for a maximum age of 0 instead of a day.
        boolean trackInfoPending;
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was running, which also counts as
            // pending track info.
            if (null != pendingTrackItem) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459282_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before any service broadcast arrives.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // savedInstanceState
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, as on
        // rotation, does not start the track again.
        if (null != intent && null == savedInstanceState) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Request a playlist">
        if (!Audio459282_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here, so the resource arrays decide whether the list comes from
            // the manager's saved file or straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459282_track_types, R.array.Audio459282_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 86400000 ms, one day, unless track info is showing or pending,
                // when 0 is passed. For example a fresh launch has both flags false and passes a
                // day, while recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Get the list of tracks from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the list straight from the files, titles, descriptions and types arrays,
                // with shuffle and repeat taken from preferences so the stored modes apply from
                // the start, and the class name as the playlist id.
                expander.fileName = "Audio459282/playlist_2";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio459282_track_files,
                        R.array.Audio459282_track_titles, R.array.Audio459282_track_descriptions,
                        R.array.Audio459282_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = getRepeatMode();
                resources.playlistId = getClass().getName();
                playlist = resources.build();
                updatePlaylistView();
            }
        }
        else {
            // The playlist manager is still busy with this playlist.
            if (null == savedInstanceState) {
                // On recreation the saved playlistExpandable and needRefreshAction are kept; only
                // a fresh start recomputes them while the manager is busy.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio459282_track_types, R.array.Audio459282_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh animation starts now, or is marked
            // pending until the menu exists.
            if (Audio459282_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // </editor-fold>

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call later.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the color from the toolbar theme.
        applyThemeColors(-1);
    }

    //<editor-fold defaultstate="collapsed" desc="Theme colors">
    private void applyThemeColors(int color) {
        // -1 means derive the color from the toolbar theme attribute; if that attribute resolves
        // to 0, toolbarThemeColor keeps its previous value. Any other argument is used as given.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarThemeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarThemeColor = color;
        }

        // The indicator color starts equal to the main color and is replaced by a muted form when
        // a toolbar theme exists; the lines after tint every player icon and text, with the
        // shuffle and repeat icons taking the muted color.
        activeIndicatorColor = toolbarThemeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeIndicatorColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarThemeColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(toolbarThemeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(toolbarThemeColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(toolbarThemeColor);
    }

    /**
     * A backgroundColor of -1 leaves the controls' background alone; textColor goes to
     * applyThemeColors, where -1 again means the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;

            LinearLayout ctl = (LinearLayout)findViewById(R.id.music_controls);
            if (ctl != null) ctl.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(textColor);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Lifecycle Methods">
    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service, starts and binds the cache service and registers the four local
     * receivers, each guarded so a repeated start does not register twice; the player bar is
     * refreshed at the end in case the service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // <editor-fold defaultstate="collapsed" desc="Bind to the Audio Service">
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised before bindService, so another onStart before the connection
        // arrives does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The player type extra is fixed at 0, as in the play-button and download-and-play
            // intents.
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // </editor-fold>

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            // Starting the service as well as binding it keeps it running after onStop unbinds.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // All four receivers go through the local broadcast manager, so only broadcasts sent
        // through it inside this app reach them.
        if (null == cacheReceiver) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // <editor-fold defaultstate="collapsed" desc="Register the Audio Receiver">
        if (null == audioReceiver) {
            // Playback broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Register the Ringtone Receiver">
        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter(INTENT_RINGTONE_SET);
            ringtoneFilter.addAction(INTENT_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Register the Playlist Receiver">
        if (null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter(INTENT_PLAYLIST_LOADED);
            playlistFilter.addAction(INTENT_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(INTENT_PLAYLIST_SAVED);
            playlistFilter.addAction(INTENT_PLAYLIST_EXPANDED);
            playlistFilter.addAction(INTENT_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // </editor-fold>

        updatePlaybackUi(); // Update the UI after receivers are established.
    }

    /**
     * Only for an expandable playlist: reads the manager's stored status, where EXPANDED runs a
     * fresh expansion and SAVED reloads the file with a one-day maximum age; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459282_PlaylistManager.readStatus(this);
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

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row and playback info so restoreListPosition can scroll back
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        // <editor-fold defaultstate="collapsed" desc="Save some state">
        saveListPosition();
        // </editor-fold>

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and unregisters the four receivers, mirroring onStart.
     * Cached views are dropped and the refresh animation stopped, so the next start looks the
     * views up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio459282_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the row loop at its next isCancelled check, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // <editor-fold defaultstate="collapsed" desc="Stop binding to the Audio Service">
        if (serviceBound || serviceBinding) {
            // A binding that has not connected yet is unbound too, since serviceBinding alone is
            // enough to enter here.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // </editor-fold>

        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // <editor-fold defaultstate="collapsed" desc="Deregister the audio receiver">
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Deregister the ringtone receiver">
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Deregister the playlist receiver">
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // </editor-fold>

        // Reset some things to null:
        titleView = null;
        seekBar = null;
        // Collapses the refresh action if present and clears startProgressPending, so a later menu
        // creation does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata task and clears the pending item, drops the service reference and stops
     * the blink timer before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        // Stop getting track info if we can:
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Only marks that a configuration change is retaining the instance; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores under the same keys; the dialog's scroll offset is read from
     * its ScrollView and written only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The failed URL and the info strings are written even when null, so a restore reads them
        // back as null.
        state.putString("LastBad7Html", lastFailedTrackUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="UI Initialization">
    private void expandPlaylist() {
        // Create the intent action and bundle values:
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459282_PlaylistManager.class);
        // Builds a playlist from the expander's file name, load mode, modes and id and publishes
        // it as the manager's current playlist before starting the service; the intent then names
        // the resource arrays to fill it from and asks for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459282/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio459282_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459282_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459282_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459282_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459282_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459282_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.action.LOAD", null, this, Audio459282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459282_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves whatever is its current playlist, so this list is set there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459282.PlaylistManager.action.SAVE", null, this, Audio459282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459282_playlist.json");
        Audio459282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With the service bound it consumes a pending auto-play index or
     * playFirstPending; with neither pending it returns early and leaves the flag alone.
     */
    private void updatePlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459282));
        } else {
            PlaylistAdapter va = (PlaylistAdapter)playlistView.getAdapter();
            if (null != va) {
                va.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending track starts only when the service is stopped or paused on a different
            // list, so a track playing or paused on this list is not interrupted; the index is
            // consumed either way. For example a service paused on this list with autoPlayIndex 2
            // just resets it to -1.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Service request methods">
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor first, even when nothing can play yet. Playback needs a row from the
     * adapter and a connected service: the list goes to the service, the play intent with
     * TRACK_INDEX is sent through startService so the service runs beyond the binding, and
     * titleView is dropped so the next title update looks it up again. Without a binding the same
     * intent is used to bind; otherwise the player bar refreshes at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter va = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = va != null ? (AudioItem)va.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Shuffle/Repeat Methods">
    private SharedPreferences getPreferences2() {
        // Shuffle and repeat modes use this named file, separate from getPreferences, which holds
        // the list position.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's list, redraws the icon and commits the
     * preference synchronously; a toast appears only for a non-empty message, which onClick passes
     * and the options menu does not.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity's list every time, even when shuffle was already
     * on; the service's list gets the same mode.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it does not pass
                // isIdenticalTo with the activity's list, so a list treated as identical to the
                // one just shuffled is not shuffled twice.
                if (playlist == null || !servicePlaylist.isIdenticalTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first, with OFF when nothing is stored; the playlist, service and OFF
     * fallbacks apply only when loadRepeatMode returns null, which needs the preferences
     * themselves to be null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadRepeatMode();
        if (null == result) {
            if (null != playlist) {
                result = playlist.repeatMode;
            } else if (null != audioService) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the stored mode with SEQUENTIAL as default, then the playlist,
     * the service and SEQUENTIAL only when the preferences are null.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode result = loadPlaylistMode();
        if (null == result) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name; setRepeatMode stores name(), which reads back cleanly.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode result;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Same rule as loadRepeatMode: the stored name must match a ShuffleMode constant, and
     * setPlaylistMode writes it with name().
     */
    private ShuffleMode loadPlaylistMode() {
        ShuffleMode result;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Playlist position save / restore methods">
    private void restoreListPosition() {
        // Scrolls to the stored listIndex, or row 0 when none is stored; the playback keys saved
        // alongside it are not read here.
        int index = 0;
        SharedPreferences list = getPreferences(MODE_PRIVATE);
        if (null != list) {
            index = list.getInt("listIndex", 0);

            if (null != playlistLayoutManager) {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible or the list is
     * empty, plus the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        // <editor-fold defaultstate="collapsed" desc="Save list position along with play state info">
        if (null != playlistLayoutManager) {
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences list = getPreferences(MODE_PRIVATE);
            if (null != list) {
                SharedPreferences.Editor editor = list.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
        // </editor-fold>
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Options / Context Menu Methods">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, pins or removes share, and keeps refresh only when needRefreshAction
        // is set; a refresh animation requested before this point starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes: any shuffle mode other than
     * SEQUENTIAL checks the on entry, and repeat falls back to the off entry for modes besides
     * ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                item = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                int modeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(modeId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the repeat entries count as handled only when a playlist
     * exists, and the shuffle entries change the mode but leave handled false, so the call still
     * reaches the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text prefers the service: its now-playing text wrapped in listening_to unless
            // empty or equal to no_track, then a space and the item URL when shareable. Without a
            // loaded track the list's current item is used, and an empty result falls back to
            // listening_to with the app name.
            case R.id.share:
                String listeningText = "";
                if (null != audioService && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isUrlShareable()) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += audioItem.url;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            // Refresh saves the scroll position before expandPlaylist rebuilds the list, so
            // updatePlaylistView can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio459282.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when both the service and this list exist and the service's list passes
     * isSamePlaylist with this one; the receivers and the player bar use it to ignore other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (null != audioService && null != playlist) {
            Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentlyPlayingPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Offers entries only for a valid row, with the row position as every entry's item id. Track
     * info needs a non-null item, ringtone also needs telephony, and the sound and share entries
     * depend on their enabled flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (null != item && item.isDownloadable() && !item.streamType.isLive()) {
                // Without the cache service the state counts as NONE; a cached file wins over a
                // queued or downloading state, and only the remaining case offers both
                // download-and-play and plain download.
                CacheItem.CacheState state = null != cacheService ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                if (null != cacheService && cacheService.isCached(item.url)) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        } // playlist != null && playlist.isValidIndex(position)
    }

    /**
     * Reads the row position from the item id; -1 and unknown groups go to the base class, and
     * every known group returns true even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AudioItem audioItem;
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // pendingTrackItem is set before showDialog because preparing the progress dialog
                // reads it to start the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (null != playlist) {
                        audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (!ringtoneEnabled) break;
                    // Sound entries need WRITE_SETTINGS first: when settings can already be
                    // written the storage permission step runs, otherwise the write-settings
                    // dialog opens and onActivityResult later resumes the storage step with the
                    // saved request and row.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (!notificationSoundEnabled) break;
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (!alarmSoundEnabled) break;
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    break;

                // Row sharing uses buildListeningText for the row's item and toasts instead when
                // the item or the whole list is missing.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (!shareEnabled) {
                        break;
                    }

                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(Audio459282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio459282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Live and non-downloadable items are skipped; with the service bound the download
                // starts directly, otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                // cache service.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        } // audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()
                    } // playlist != null
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            // The play intent carries the row, player type, playlist id, manager
                            // prefix, title and a nested PendingIntent that reloads the saved
                            // playlist file. Extras are not part of PendingIntent matching, so a
                            // fresh request code per call keeps an earlier download-and-play
                            // PendingIntent, with its old row and title, from being reused.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            // Trigger audio service play when download completes:
                            Intent audioServiceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio459282_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                            }
                            // Add the PlaylistManager task as an extra intent:
                            Intent pmIntent = Audio459282_PlaylistManager.createLoadIntent(this, "Audio459282_playlist.json");
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // enqueueDownload takes the URL, two flags and the
                                    // PendingIntent; without the service bound the same
                                    // PendingIntent rides on a DOWNLOAD intent with AUTOPLAY true.
                                    cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } // pendingIntent != null
                            else { // pendingIntent == null
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        } // audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()
                    } // playlist != null
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling acts only while the cache service is bound.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY_SHUFFLED:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // On the item playing in this list, seeking to 0 and clearing the cached progress
                // rewinds it; any other row only has its stored progress reset, which needs the
                // cache service. Rows are redrawn only when something was reset.
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // This is the currently playing item, so seek it back to the beginning.
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            rewound = true;
                        } // full playable track
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (null != adapter) adapter.notifyDataSetChanged();
                        }
                    } // audioService != null && playlist != null
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current item of the list the
                        // service is playing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        } // full playable track
                    } // audioService != null && playlist != null
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        } // full playable track
                    } // audioService != null && playlist != null
                    break;

                // Delete goes to the bound service directly, otherwise through a DELETE intent
                // that starts the cache service.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        } // audioItem != null
                    } // playlist != null
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound is set at
     * once and the pending values cleared; for example PERMISSION_REQUEST_RINGTONE with row 3
     * calls setAsSound(3, TYPE_RINGTONE). If not, a rationale dialog or the system prompt follows
     * and the pending values stay set for onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int order) {
        pendingPermissionRequest = requestCode;
        pendingMenuPosition = order;
        int hasPerm = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the system prompt with pendingPermissionRequest,
            // while its negative button or a cancel clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User wants to accept permission:
                                        ActivityCompat.requestPermissions(Audio459282.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User does not want to accept the permission or the result is unknown.
                                        pendingPermissionRequest = -1;
                                        pendingMenuPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingMenuPosition = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission directly:
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                return;
            }
            return;
        }
        // We have permission to write to external storage.
        // Can proceed with setting the ringtone, notification or alarm:
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(order, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(order, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(order, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingMenuPosition = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Only the first grant result is read, and the row comes from pendingMenuPosition saved before
     * the prompt; both pending values are cleared afterwards whatever the outcome, including for
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingMenuPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingMenuPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingMenuPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Let the super class handle it:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingMenuPosition = -1;
    }

    /**
     * Opens the system screen for granting WRITE_SETTINGS to this package; the pending request
     * survives until onActivityResult, and only refusing or cancelling this dialog clears it here.
     */
    private void requestWriteSettingsPermission(int requestCode, int order) {
        pendingPermissionRequest = requestCode;
        pendingMenuPosition = order;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User wants to accept permission:
                                Intent requestWriteSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(requestWriteSettingsIntent,
                                        ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User does not want to accept the permission or the result is unknown.
                                pendingPermissionRequest = -1;
                                pendingMenuPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingMenuPosition = -1;
                    }
                }
        );
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result=Settings.System.canWrite(this);
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Dialogs">
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata info) {
        // Clearing the task and pending item first marks the fetch as finished, so
        // onSaveInstanceState no longer saves it; the dialog work is posted to the handler created
        // with the activity, so it runs on that thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Stream details are used only when a result exists and is not the very object
                // empty() returns, compared by reference. The title becomes the item title, two
                // line separators and the song title when one is present.
                if (null != info && info != ShoutcastMetadata.empty()) {
                    String separator = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // The stream text stacks status, listeners, peak, maximum and bitrate one per
                    // line, each formatted by its string resource; any nonzero status reads as
                    // online.
                    trackInfoShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                    ) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year stay empty on this path, so onPrepareDialog hides those
                // rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewTrackHtml(item.url);
            }
        });
    }

    private boolean isNewTrackHtml(String url) {
        return null != url && !url.equals(lastFailedTrackUrl);
    }

    /**
     * TRACK_INFO inflates a new view and keeps it in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads; both OK and cancel clear showingTrackInfo. GETTING_TRACK_INFO
     * is an indeterminate progress dialog whose cancel stops a running task and removes the dialog
     * so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing. For TRACK_INFO it fills the rows, hiding heading, divider and text
     * for each null or empty string; for GETTING_TRACK_INFO it starts the fetch for
     * pendingTrackItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A null or empty title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View heading;
                View line;
                TextView text;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != text) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != text) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != text) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != text) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading)
                        heading.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != text) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description is shown,
                        // and the scroll is posted to the ScrollView so it runs after the current
                        // pass that shows the dialog.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading)
                        heading.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
            } // showingTrackInfo
        }

        // <editor-fold defaultstate="collapsed">
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items get stream metadata from their URL unless it equals
                // lastFailedTrackUrl, which goes straight to an empty result; other items read
                // tags from an asset file or from a remote URL.
                if (item.streamType.isLive()) {
                    if (isNewTrackHtml(item.url)) {
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            public void onStartProcessing(AudioItem processingItem) {
                            }

                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata value) {
                                onTrackInfoLoaded(item, value);
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(metadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } // isNewTrackHtml(item.url)
                    else {
                        onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                    }
                } // item.streamType.isLive()
                else {
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                        public void onStartProcessing(AudioItem processingItem) {
                        }

                        @Override
                        public void onMetadataLoaded(final ShoutcastMetadata value) {
                            // Non-live results fill title, artist, album and year; a missing or
                            // empty metadata title falls back to the item's title, and the stream
                            // text is left empty.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (value != null && value.title != null && value.title.length() > 0) {
                                            trackInfoTitle = value.title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoArtist = value != null ? value.artist : "";
                                        trackInfoAlbum = value != null ? value.album : "";
                                        trackInfoYear = value != null ? value.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder: folder "music"
                            // and url "a.mp3" give "music/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset ends the fetch with empty metadata, posted so it is
                            // handled like any other result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                                    }
                                });
                        }
                    } // item.isAsset()
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } // item != null
            else {
                // With no pending item the progress dialog is removed on the next handler turn.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
        // </editor-fold>
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Receivers and tasks">
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast while the service is not playing this list. STATE_CHANGED maps its
         * STATE extra through PlaybackState.valueOf, which throws on a null or unknown name;
         * position, now-playing text and error broadcasts update the seek bar, time and title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // <editor-fold defaultstate="collapsed" desc="Ignore intents for tracks other than the displayed ones">
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // </editor-fold>
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, blinks the time and resets the seek bar
                    // until position broadcasts arrive.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole bar and stops blinking with the time left
                    // visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer) blinkTimer.stop();
                        if (null != currentTimeView) currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) blinkTimer.stop();
                        break;
                    // Stopped looks the seek bar up again if onStop dropped it, resets time and
                    // buttons and blinks; a title other than no_track is cleared to an empty
                    // string.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (null != a) a.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once a seek bar is cached; the same value sets the
                // bar and, through TimeFormatter, the time text.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a non-empty text is blanked when
                // the current title is something other than no_track, matching the Stopped case
                // above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (null == nowPlaying || 0 == nowPlaying.length()) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (null != audioService && audioService.getPlaybackState() == PlaybackState.Stopped && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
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
            // A LOADED broadcast starts a CacheStateTask unless the one this field holds is still
            // pending or running; every cache broadcast redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (null == cacheStateTask || cacheStateTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheStateTask = new CacheStateTask();
                cacheStateTask.activity = Audio459282.this;
                cacheStateTask.execute();
            }
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reconciles the cache service's entries for this list's tracks with the files on disk and
     * with playback, on a background thread, returning Boolean true when any entry changed so
     * onPostExecute redraws. It reads the activity through its activity field, which must be set
     * before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio459282 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Nothing is checked without both a playlist and the cache service; with the audio
            // service bound, playing states are reconciled too, otherwise only the downloaded
            // flags.
            if (null != activity.playlist && null != activity.cacheService) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean goAhead = null != activity.audioService;
                if (goAhead) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentItem is acted on only together with playingCurrentPlaylist; when
                    // another list plays, each row is compared with AudioItem.empty().
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Update the status of tracks having content in the cache:
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only with caching enabled, a
                                    // non-empty file name and that name existing in the cache
                                    // directory; an entry flagged downloaded without such a file
                                    // loses the flag.
                                    boolean cachedFileExists = cacheEnabled && null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not flagged gets the flag
                                    // when its file is present, or drops to NONE when not; either
                                    // way the row has changed.
                                    boolean cachedFileExists = cacheEnabled && null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        // The cached file is gone or the cache is disabled:
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Update the status of tracks currently in the download queue:
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued downloadable, non-live items are
                                // downloaded; an entry still marked playing or streaming that is
                                // not the current item of the playing list becomes STOPPED.
                                if (autoDownloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    // A track that is no longer current is marked as stopped.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Update the cache state of the current item:
                            if (playingCurrentPlaylist && isCurrentItem) {
                                // The current item's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // the row is left alone and does not set result.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            } // playingCurrentPlaylist && isCurrentItem
                        } // item != null
                    } // for
                } // goAhead
                else {
                    // Without the audio service only file state is reconciled: a flagged entry
                    // whose file exists and an unflagged entry not in DOWNLOADED are skipped, and
                    // the rest are fixed as in the branch above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cachedFileExists;
                                if (cacheItem.downloaded) {
                                    cachedFileExists = cacheEnabled && null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (cachedFileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    cachedFileExists = cacheEnabled && null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        /**
         * Runs on the main thread and redraws only when the check changed something and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && null != activity.playlistView) {
                // Update the playlistView if anything has changed.
                RecyclerView.Adapter a = activity.playlistView.getAdapter();
                if (null != a) a.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!INTENT_RINGTONE_SET.equals(action)) {
                INTENT_RINGTONE_ERROR.equals(action);
            }
        }
    }

    // Puts a loaded playlist on the service, keeping the service's current track and state.
    private void applyLoadedPlaylistState(Playlist loaded) {
        // Does nothing without the service or a loaded list. Callers have already made the loaded
        // list the activity's list, so when the service holds a list that is not identical to it,
        // that list must at least pass isSamePlaylist or the method returns without touching the
        // service.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Carry the service's position over. Use its index when the loaded list's item
                    // there is the one it is playing; otherwise look the playing item up in the
                    // loaded list, first as an item and then by URL. -1 means no position.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays index 4 and the loaded list has the same track at
                    // 4, so 4 is kept; if the loaded list moved it to 7, indexOf finds 7, and a
                    // URL-only match uses indexOfUrl. An invalid result leaves the loaded list's
                    // own current index.
                    if (index == -1 || !AudioItem.areSameTrack(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded list whenever the service
                // already held a list.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Past the checks the service holds the loaded list and startIndex goes back to 0.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, apply the stored modes, reconcile
     * it with the service, refresh the list and indicators and hand it to the service when
     * allowed; NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INTENT_PLAYLIST_LOADED.equals(action)) {
                boolean createIfMissing = false;
                // If playlist is not on the service, check if we can set it there:
                if (null != audioService && ((null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    createIfMissing = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist receivedPlaylist = Audio459282_PlaylistManager.getCurrentPlaylist();
                if (null != receivedPlaylist) {
                    playlist = receivedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylistState(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving at once makes this list the manager's current playlist again and
                    // writes it back with the modes just applied.
                    savePlaylist();
                    if (createIfMissing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (null != blinkTimer) {
                            blinkTimer.stop();
                        }
                    }
                } // receivedPlaylist != null
            } // Playlist loaded
            else if (INTENT_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } // Playlist not loaded.
            else if (INTENT_PLAYLIST_EXPANDED.equals(action)) {
                // Same as LOADED except that nothing is saved here, since the EXPAND intent
                // already asked for a save after expanding, and the refresh animation stops even
                // when no playlist was received.
                boolean createIfMissing = false;
                // If playlist is not on the service, check if we can set it there:
                if (null != audioService && ((null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    createIfMissing = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist receivedPlaylist = Audio459282_PlaylistManager.getCurrentPlaylist();
                if (null != receivedPlaylist) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylistState(receivedPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (createIfMissing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                } // receivedPlaylist
                stopRefreshAnimation();
            } // playlist expanded
            else if (INTENT_PLAYLIST_SAVED.equals(action)) {

            } // Playlist saved.
            else if (INTENT_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything, stopping the animation expandPlaylist
                    // started.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            } // PlaylistManager error
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utility Methods">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the storage permission step continues with the saved code and row; if not, the pending
        // request is dropped. Every result also goes to the base class.
        if (ACTIVITY_REQUEST_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingMenuPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingMenuPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingMenuPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != tm) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item and, for
     * ringtones, telephony, with its own toast for each failure. Passing all, SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.streamType.isLive()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio459282.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                            String folder = playlist.folder;
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } // !item.streamType.isLive()
                    else {
                        Toast.makeText(Audio459282.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio459282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio459282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // isExternalStorageMounted()
        else {
            Toast.makeText(Audio459282.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setAsSound receives have names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, appends the non-empty artist, album and year in that order inside one pair of
     * parentheses, comma separated: title "T", artist "A" and year "Y" give "T (A, Y)", and album
     * "B" alone gives "T (B)". A shareable URL follows after a space. Without a title only the URL
     * is used, and the result is wrapped in listening_to even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean useArtistTitle = hasArtist || hasAlbum || hasYear;
                if (useArtistTitle) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } // hasAlbum
                        else if (hasYear) {
                            text += ", " + year;
                        }
                    } // hasArtist
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } // hasAlbum
                    else {
                        // !hasArtist && !hasAlbum && hasYear
                        text += year;
                    }
                    text += ")";
                } // title
                if (item.isUrlShareable()) {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                } // remote file or stream
                listeningText = text;
            } // title
            else {
                text = item.url;
                if (text != null && text.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }
    //</editor-fold>

    @Override
    protected void onUserLeaveHint() {

    }

    //<editor-fold defaultstate="collapsed" desc="Control methods">
    @Override
    public void onClick(View v) {
        // Toolbar buttons:
        if (null != v) {
            int id = v.getId();
            // Play hands this list to the service and starts its current index, or 0 when there is
            // no list.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } // play button clicked.
            else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } // pause button clicked.
            else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } // stop button clicked.
            else if (id == R.id.prev) {
                // When the service is playing this list, prev and next go to the service;
                // otherwise only this list's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (null != a) a.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio459282.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } // prev button clicked.
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (null != a) a.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio459282.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } // next button clicked.
            else if (id == R.id.indicator_repeat) {
                // Cycle through the playlist repeat states:
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } // repeat indicator clicked.
            else if (id == R.id.indicator_shuffle) {
                // Toggle the playlist shuffle state:
                ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } // shuffle indicator button clicked.
        } // v != null
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="UI methods">
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; before the menu exists the
        // request is stored in startProgressPending for onCreateOptionsMenu to pick up.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up afresh on every call and
     * nothing happens without it; controls are live only when the service is bound and playing
     * this list, and otherwise reset to "0:00", no_track and a blinking time.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached, no text was set or the text is no_track, so an error message already
                    // shown stays.
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, shown as 0 and "0:00"; a duration
                    // of -1 likewise shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second out to keep the
                        // bar moving.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } // hasTrack()
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; the time text follows
                // a drag whenever the service is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } // isPlayingCurrentPlaylist()
            else {
                seekBar.setEnabled(false); // Only enable if the current playlist is the one playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (null != a) a.notifyDataSetChanged();
            } // !isPlayingCurrentPlaylist()
        } // seekBar != null
    }

    /**
     * Reposts itself every 1000 ms while the service plays; the loop ends when playback stops, the
     * service reference is gone or seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when audioPlaying is true and the
     * service plays this list, so passing true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        // <editor-fold defaultstate="collapsed" desc="Update play/pause buttons">
        boolean playingCurrentPlaylist = audioPlaying && isPlayingCurrentPlaylist();

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        // </editor-fold>
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the muted color; SHUFFLE keeps
     * the current drawable and switches to the toolbar color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the muted color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the toolbar color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast, created on first use, gets
     * the new text and is shown.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Time setters cache their view on the first successful lookup and do nothing while the view
     * is missing.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons see the newest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == titleView) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Blinking starts only once the time view is cached, and the view is made visible as the timer
     * starts.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>
}
