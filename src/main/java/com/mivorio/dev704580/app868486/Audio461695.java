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
 * The activity is its own click listener for the transport and indicator buttons, and its own item
 * click and context menu listener for PlaylistAdapter, which is why the adapter is constructed
 * with this in three roles in updatePlaylistAdapter.
 */
public class Audio461695 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 have three roles at once: they are the context menu group ids of the sound
     * entries, the request codes handed to requestPermissions, and the values kept in
     * permissionRequestCode. onContextItemSelected and onRequestPermissionsResult both switch on
     * them, so changing one value means changing all three uses together.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request once the user returns.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    /**
     * Sent as the PLAYER_TYPE extra with the bind intent in onStart, the play button intent and
     * the download-and-play intent, so the service receives the same player type from every path.
     */
    private static final int PLAYER_TYPE = 0;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is the MAX_AGE_MILLISECS extra handed to
     * the manager's LOAD action in onCreate and onRestart; onCreate passes 0 instead while the
     * track info dialog is showing or its data is being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set as the expander's fileName both when the playlist is built from resources in onCreate
     * and when expandPlaylist prepares the manager's playlist, so the two paths tag the list the
     * same way.
     */
    private static final String CONTENT_URL = "Audio461695/playlist_64";
    /**
     * The file name sent with every LOAD, SAVE and EXPAND intent and to createLoadIntent, so
     * loading, saving, expanding and the download-and-play reload all refer to one stored playlist
     * file.
     */
    private static final String CONTENT_FILENAME = "Audio461695_playlist.json";
    /**
     * Shared preferences file used by getPrefs for the repeat and shuffle modes only. The list
     * position and playback state go instead to getPreferences, the activity's own preference
     * file, so the two groups of keys never share a file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev704580.app868486.AudioActivity";
    /**
     * Keys written by saveListState; only KEY_LIST_INDEX is read back, by restoreListPosition, to
     * scroll the list to where it was.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * The modes are stored as enum names and read back with valueOf, so a stored string that is
     * not a constant of the enum makes loadRepeatModePref or loadShufflePref throw
     * IllegalArgumentException.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the track info dialog, the
     * pending fetch, the refresh flags and the title text across recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The key holds the parcelable AudioItem whose info was being fetched; onCreate treats its
     * presence as a fetch still in progress.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog;
     * DIALOG_GETTING_TRACK_INFO's onPrepareDialog step is what actually starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * -1 marks the accent color as not yet read; onCreate fills it once from AppUtils, and the
     * share paths pass it to AppUtils.getAppName.
     */
    int appAccentColor = -1;

    /**
     * Hold the sound request that is waiting on a dialog, the storage permission prompt or the
     * settings screen. -1 means nothing is pending; every path that finishes, denies or cancels
     * the request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Starts as STREAM but is overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the active controls and accentColor the muted, inactive shuffle and
     * repeat indicators; both are replaced by applyColors in onCreate and whenever the toolbar
     * swatch is ready.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background for the music controls, set only when onToolbarSwatchReady receives a bgColor
     * other than -1.
     */
    private int swatchColor;

    /**
     * Taken from the binder in playerConnection and kept after onStop; only onDestroy sets it back
     * to null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives, while serviceBinding turns true as soon
     * as bindService is called. onStart checks both so it never binds twice, and onStop checks
     * both so a bind still waiting for its connection is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set in cacheConnection; null until the cache service connects, in which case the download
     * and delete paths fall back to startService intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private MetadataLoader sourceTask;

    /**
     * Feature switches for the context menu. With these initial values the ringtone, notification
     * and alarm entries are not added, while the share entries are.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick; it decides whether that tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it from
     * metadata callbacks touch dialogs and toasts on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index to play once both the playlist and the service are ready; -1 means none. It is taken
     * from the "AutoPlayTrack" extra on a fresh launch only and consumed by whichever of
     * updatePlaylistAdapter or onServiceConnected first sees both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Non-null while a sync may still be running; the cache receiver starts a new one only when
     * this is null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has none; start and stop of the refresh
     * animation expand or collapse its action view through it.
     */
    private MenuItem refreshItem;

    /**
     * Text and scroll position of the track info dialog. They are filled by showTrackInfo, read by
     * onPrepareDialog and saved in the bundle, so a dialog restored after recreation shows the
     * same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True when the playlist is managed by Audio461695_PlaylistManager; it decides whether
     * onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept in the menu; it is true only for expandable playlists.
     */
    private boolean refreshPending;

    /**
     * May be replaced by the service's own instance in onServiceConnected or by the manager's list
     * in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The item whose info is being fetched; non-null from the moment its info entry is chosen
     * until showTrackInfo or a failure clears it, and saved in the bundle in between.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Compared with a live item's URL by isNewHtml; when they match, onPrepareDialog shows the
     * dialog without starting a stream metadata fetch. It is restored from the bundle in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    /**
     * While the service is paused on this playlist the timer runs this runnable repeatedly, which
     * makes the current time flash; stopBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Worked sequence: blinkVisible starts false, so the first tick hides the time and
            // sets the flag to true, the second shows it and sets it to false, and so on.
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
     * When true and no explicit autoPlayTrack is set, track 0 is played once the playlist and the
     * service are both ready; onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461695_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the views and control listeners first, then restores the saved state, then chooses
     * where the playlist comes from: left to a manager that is already busy, loaded by the
     * manager, or built here from resources. Ad loading, rotation and colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461695_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set up music controls.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id the inflated controls keep the ids from their own
            // layout, which the later findViewById calls for play, pause, prev and next depend on.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control may be missing from the layout, so a listener is attached only to controls
        // that are found; the same lookups are repeated lazily by updatePlayPauseButtons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The list is used without a null check here and in later callbacks, so the layout must
        // contain the recycler view.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);
        // Fetched only while the field still holds the -1 marker.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True when a track info fetch was in progress before recreation; it later forces the
        // playlist to be loaded with a max age of 0.
        boolean refreshing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio461695_PlaylistManager.getCurrentPlaylist();
            }
            // Managed dialogs are shown again after recreation, so DIALOG_GETTING_TRACK_INFO's
            // onPrepareDialog runs again with this restored item and restarts the fetch.
            refreshing = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            // The saved title is pushed to the view right away, before the service has reconnected
            // and could supply a fresh one.
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restored flags let onCreateOptionsMenu start the refresh animation and keep the
            // refresh item as they were before recreation.
            this.progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // The auto-play extra is read only on a fresh launch, so recreating the activity, for
        // example on rotation, does not repeat the auto-play request.
        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; only autoPlayTrack or a later true value can trigger
        // auto-play.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second request is sent; the
        // broadcast it will send delivers the playlist to PlaylistManagerReceiver.
        if (Audio461695_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same result, so an expandable
                // playlist also keeps the refresh menu item.
                this.playlistExpandable = this.refreshPending = Playlist.isExpandable(this, R.array.Audio461695_track_types, R.array.Audio461695_track_files);
            }
            // Only expansion shows the refresh animation; a plain load in progress does not.
            if (Audio461695_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Not busy: decide here whether the manager has to load the playlist or whether it can
            // be built from the resource arrays right now.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461695_track_types, R.array.Audio461695_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // Worked example: with no dialog and no pending fetch the max age is 86,400,000
                // ms; while the info dialog is shown or being fetched it is 0.
                long maxAgeMillis = 0L;
                if (!this.showingTrackInfo && !refreshing) {
                    maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The title, description, file and type arrays are combined into a playlist right
                // away, so the adapter can be filled without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = CONTENT_URL;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio461695_track_files, R.array.Audio461695_track_titles, R.array.Audio461695_track_descriptions, R.array.Audio461695_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                // The class name is the playlist id, the same value expandPlaylist sets.
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();
                this.updatePlaylistAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case lastRotation keeps -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the control color from the toolbar theme instead of a
        // swatch.
        applyColors(-1);
    }

    /**
     * primaryColor == -1 means "use the toolbar theme's control color"; any other value is used as
     * given. Because -1 is also the ARGB value of opaque white, an explicit opaque white is read
     * as a theme request. The accent starts equal to primary and is replaced by a muted version
     * when the theme attribute exists.
     */
    private void applyColors(int primaryColor) {
        // If the theme attribute is absent (resource id 0), primaryColor keeps whatever value it
        // held before, on the first call the field's initial value.
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Primary goes to the play, pause, prev and next buttons, the title and both times; the
        // accent goes to the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator switch to primary when their mode is on.
        this.accentColor = this.primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.primaryColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.primaryColor);
        }
    }

    /**
     * A bgColor of -1 leaves the controls' background as it is; primaryColor is passed through, so
     * -1 there again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            this.swatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(primaryColor);
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", then the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service unless already bound or binding, registers each receiver once,
     * starts and binds the cache service, then redraws the playback UI from whatever service
     * reference is currently held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change made while the screen was stopped takes
        // effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart, or playTrack, cannot issue
        // another bind while the first is still waiting for its connection.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playerIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this,
                        AudioService.class);
                playerIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", PLAYER_TYPE);
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The five service broadcasts handled by AudioServiceReceiver; DEFAULT is added as a
        // category to the filter alongside the actions.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Ringtone outcomes sent by SetRingtoneService after setAsSound starts it.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The same intent is used for startService and bindService, so the started service and
            // the binding refer to the same component and action.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LOADED starts a cache sync task; every one of the three cache broadcasts redraws the
        // list.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // audioService is kept from an earlier binding until onDestroy, so after a restart this
        // may draw from that reference before the new connection arrives and redraws again.
        refreshPlaybackUi();
    }

    /**
     * For an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED status a
     * load with one-day max age; every other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461695_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
     * The list position is written on every pause, so restoreListPosition can scroll back after
     * the screen returns or is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart step by step: the playlist is saved, the sync task cancelled, both services
     * unbound and all four receivers unregistered, and cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding; an expansion started with
        // SAVE_AFTER_EXPANDING takes care of its own save.
        if (this.playlistExpandable) {
            if (!Audio461695_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the worker, and onPostExecute also checks isCancelled, so a
        // stopped screen does not redraw the list from a late result.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags here because onServiceDisconnected is not called for an
        // explicit unbind, and the next onStart must bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // cacheBound is cleared here for the same reason: the disconnect callback does not run for
        // an explicit unbind.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshPlaybackUi look them up
        // again; a null titleView also lets refreshPlaybackUi rewrite the title from the service.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh view and clears progressPending, so a later onCreateOptionsMenu
        // does not restart an animation the stopped screen no longer tracks.
        stopRefreshAnimation();
    }

    /**
     * The info task is cancelled before super.onDestroy so its callback has no running task to
     * deliver; the item and service reference are dropped and the blink timer stopped.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the dialog texts, this saves the pending fetch item, the last URL compared by
     * isNewHtml, the refresh flags and the title text, all of which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when non-null, so after recreation getParcelable returns null and onCreate
        // treats no fetch as pending.
        if (this.trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written at all and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewV = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewV != null) {
                this.trackInfoScrollY = scrollViewV.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.refreshPending);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Hands the manager an empty playlist configured with the file name, modes and id, then asks
     * it by intent to expand the resource arrays into it and save the result. The answer arrives
     * as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; the receiver stops the
     * animation started here in both cases.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461695_PlaylistManager.class);
        // setCurrentPlaylist must be called before startService, so the manager already holds this
        // playlist when it handles the EXPAND action.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = CONTENT_URL;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio461695_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the resource ids rather than the arrays' contents, so it reads the
        // four arrays itself.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461695_track_files);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461695_track_titles);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461695_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461695_track_types);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", CONTENT_FILENAME);
        // Because the expansion saves the playlist itself, the EXPANDED branch of the receiver
        // does not call savePlaylist.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // If the menu is not yet built, this only sets progressPending and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist, so scrolling and the
     * view holders are kept. The saved list position is then restored, and a pending auto-play
     * request is served once both the playlist and the service exist.
     */
    private void updatePlaylistAdapter() {
        if (this.trackList == null) {
            return;
        }
        // The adapter is built with this activity as context, item click listener and context menu
        // listener, plus the row layout for this screen.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio461695));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) this.trackList.getAdapter();
            if (pa != null) {
                pa.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the index saved by saveListState, which defaults to 0 when nothing was saved.
        restoreListPosition();
        // autoPlayTrack takes precedence over pendingAutoPlay. Without a connected service neither
        // request is touched, so onServiceConnected can serve it later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist updated = this.audioService.getPlaylist();
                boolean isSamePlaylist = this.playlist.isSamePlaylist(updated);
                // Plays only if the service is stopped, or paused on a different playlist. Worked
                // example: with autoPlayTrack = 3 and the service paused on this same playlist,
                // nothing plays, yet autoPlayTrack still becomes -1, so a paused session is never
                // restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // The request is consumed whether or not a track was started, so it runs at most
                // once.
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                Playlist updated = this.audioService.getPlaylist();
                boolean isSamePlaylist = this.playlist.isSamePlaylist(updated);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored.
     */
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
     * Sets the playlist's current index, hands that playlist to the service and sends a play
     * intent carrying the index. Nothing is sent while the service is not connected or the adapter
     * has no item at the position.
     */
    private void playTrack(int position) {
        // The index is set before the playlist is handed to the service, so the service receives
        // the list already pointing at the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter, so a position the adapter cannot resolve does
        // nothing.
        PlaylistAdapter pa = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem newAudioItem = pa != null ? (AudioItem) pa.getItem(position) : null;
        if (newAudioItem != null && audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPending(false);
            // The action and target class come from the service itself, so the intent reaches the
            // same service this screen is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);

            // A null titleView makes refreshPlaybackUi write the service's now-playing text as the
            // title.
            this.titleView = null;
            // If the binding was dropped, the play intent also binds again and the connection
            // callback redraws the UI; otherwise the UI is redrawn right away.
            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * with commit, which writes synchronously. Menu selections pass null and get no toast; the
     * repeat button passes text and does.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        // getPrefs is checked for null, which is the only case in which getRepeatMode falls back
        // to the playlist or service mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        // Only non-empty messages are shown; showToast repeats the same check.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Switches both the local playlist and the service's playlist to the mode, shuffling each when
     * the mode is SHUFFLE, then updates the indicator and stores the mode name.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is handled separately because it may be another instance than the
        // local one.
        Playlist updated = null;
        if (audioService != null) {
            updated = audioService.getPlaylist();
        }
        if (updated != null) {
            updated.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is shuffled only when isIdenticalTo reports it differs
                    // from the local list, which was already shuffled above; if there is no local
                    // list it is always shuffled.
                    if (!updated.isIdenticalTo(this.playlist)) {
                        updated.shuffle();
                    }
                } else {
                    updated.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Preference first, then the local playlist, then the service, then OFF. Because
     * loadRepeatModePref defaults to OFF's name, a non-null preferences object always yields a
     * mode, so the fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Worked example: with nothing stored, getString returns "OFF" and valueOf gives
        // RepeatMode.OFF.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, local playlist, service, then SEQUENTIAL, with the
     * fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // The default argument is OFF's name, so a missing key decodes to OFF rather than to null.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from the activity's own preference file, where saveListState writes, not from
     * PREFS_NAME.
     */
    private void restoreListPosition() {
        int listIndex;
        // With nothing stored the index is 0 and the list scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and the playlist's playback state and current index when
     * a playlist exists, committing synchronously during onPause.
     */
    private void saveListState() {
        // Save the current list position.
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list or when one
            // row is taller than the list.
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoreListPosition never scrolls to an invalid index.
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, currentIndex);
                    // The playback state is stored by enum name and the index as an int; both are
                    // skipped while no playlist exists.
                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, places the share item as an action or removes it, and keeps the refresh
     * item only for expandable playlists, starting its animation if one was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share icon is set explicitly alongside showing the item as an action.
        if (this.shareMenuEnabled) {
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

        // Keeping the item in refreshItem is what lets startRefreshAnimation and
        // stopRefreshAnimation expand and collapse it later.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is about to be shown, so the checks follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int shuffleModeMenuItemId = R.id.shuffle_mode;
        final int shuffleModeItemId1 = R.id.shuffle_mode_off;
        final int shuffleModeItemId2 = R.id.shuffle_mode_on;
        MenuItem shuffleModeMenuItem = menu.findItem(shuffleModeMenuItemId);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? shuffleModeItemId1
                        : shuffleModeItemId2);
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final int repeatModeMenuItemId = R.id.repeat_mode;
        final int repeatModeItemOff = R.id.repeat_mode_off;
        final int repeatModeItemSingle = R.id.repeat_mode_single;
        final int repeatModeItemAll = R.id.repeat_mode_all;
        MenuItem repeatModeMenuItem = menu.findItem(repeatModeMenuItemId);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId = repeatModeItemOff;
                // OFF and any other mode fall to the default and keep repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = repeatModeItemSingle;
                        break;

                    case ALL_TRACKS:
                        itemId = repeatModeItemAll;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items with handled set to true return true; the rest are passed to super, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            // The shuffle cases leave handled false, so after the mode is switched the item is
            // also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat cases apply only when a playlist exists; without one, the item goes to
            // super unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // The list position is saved first, so restoreListPosition can return to it when the
            // expanded playlist reaches updatePlaylistAdapter.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stopping works through the service's own stop action; the item counts as handled
            // even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction())
                            .setClass(this, audioService.getClass()));
                }
                handled = true;
                break;

            // With a track loaded the message is built from the service's now-playing text plus
            // the URL when shareable; otherwise from the local playlist's current item; and if
            // both leave it empty, the app name is used.
            case R.id.share:
                String msg = "";
                // The text is skipped when it is empty or equal to the "no track" string, so a URL
                // can be shared on its own.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // formatNowPlaying wraps the item's text in the listening_to string itself.
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                // Fallback when neither path produced text, so the share intent never carries an
                // empty message.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist matches
     * it with the service's list. It gates the seek bar, the buttons and every
     * AudioServiceReceiver update, so playback of another playlist does not drive this screen.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id;
     * onContextItemSelected reads both back. Entries appear only for a valid index, and the sound
     * and share entries only when their switches are on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio; notification and alarm sounds do
            // not.
            if (this.ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
            // Only downloadable, non-live items get cache entries: delete (19) when cached, cancel
            // (13) while queued or downloading, otherwise download-and-play (11) and download
            // (12).
            if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
                // Without a connected cache service the state counts as NONE and isCached is not
                // asked, so the download entries are offered.
                CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
                if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action chosen in
     * onCreateItemContextMenu; an id of -1 and unknown groups go to super, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a row position, so such items are passed to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 equal the REQUEST_ codes, so the same value selects the case here and
        // later serves as the permission request code.
        int type = item.getGroupId();
        switch (type) {
            // Write-settings access is needed first; if it is missing, requestWriteSettings keeps
            // the request and onActivityResult continues it after the settings screen.
            case REQUEST_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares the selected row's text through a plain-text ACTION_SEND, or shows a toast
            // when the item or the playlist is missing.
            case 4:
                if (this.shareEnabled) {
                    String msg = "";
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            msg = formatNowPlaying(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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

            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Queues the download together with a PendingIntent that plays the item through
            // AudioService once it is ready, and passes a second PendingIntent that reloads this
            // playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isCachable = audioItem.isDownloadable() && !audioItem.streamType.isLive();
                        if (isCachable) {
                            // Each PendingIntent gets a fresh request code. PendingIntents match
                            // on action, data, type and class but not on extras, so reusing a code
                            // could return an earlier one still carrying another track's
                            // TRACK_INDEX.
                            final int actionCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final int trackIndex = position;
                            final String itemTitle = audioItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY")
                                    .setClass(this, AudioService.class);

                            // Extras passed along with the play action once the download is ready.
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461695_PlaylistManager.getActionPrefix());
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", itemTitle);
                            }
                            final Intent loadIntent = Audio461695_PlaylistManager.createLoadIntent(this, CONTENT_FILENAME);

                            // The load intent is wrapped in its own PendingIntent, which the play
                            // intent carries as an extra.
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null result shows the "unable to start audio service" toast
                            // instead of queuing the download.
                            PendingIntent action = PendingIntent.getService(this, actionCode, playIntent, 0);
                            if (action != null) {
                                // Send request to download the item.
                                if (this.cacheService != null) {
                                    // Bound service: enqueued directly; otherwise the same request
                                    // goes to the cache service as a DOWNLOAD intent carrying
                                    // AUTOPLAY and the PendingIntent.
                                    this.cacheService.enqueueDownload(audioItem.url, false, true, action);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD")
                                            .setClass(getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", action);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download without playing, via the bound service or a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isCachable = audioItem.isDownloadable() && !audioItem.streamType.isLive();
                        if (isCachable) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD")
                                        .setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing is sent.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track through playTrack.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service holds; other rows do nothing.
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getPauseAction())
                                .setClass(this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getStopAction())
                                .setClass(this, audioService.getClass()));
                    }
                }
                break;

            // Restarts from the beginning: for the current track the service seeks to 0 and the
            // cached progress is reset; for any other row only the cached progress is reset, which
            // needs the cache service. The list is redrawn when either happened.
            case 18:
                boolean restarted = false;
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // startIndex and the start-pending flag are cleared before seeking, as in
                        // the pause and stop cases.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUrl(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by sending a DELETE intent
            // when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    boolean deleting = (audioItem != null);
                    if (deleting) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE")
                                    .setClass(getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its action was skipped.
        return true;
    }

    /**
     * Stores the request first, then takes one of three paths: a rationale dialog, a direct
     * permission prompt, or, when storage permission is already granted, setting the sound right
     * away and clearing the stored request.
     */
    private void requestRingtonePermission(int type, int position) {
        permissionRequestCode = type;
        permissionTrackIndex = position;
        // The check is for WRITE_EXTERNAL_STORAGE, which setAsSound's service path relies on
        // together with a mounted external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK asks for the permission with permissionRequestCode; cancel, the
                // back key or any other button clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461695.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button shares this listener through
                                // showPermissionDialog, so declining arrives here and clears the
                                // request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

            } else {
                // Directly ask for the permission; the result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission.
            switch (type) {
                // Maps the request codes to RingtoneManager types: REQUEST_RINGTONE to
                // TYPE_RINGTONE, REQUEST_NOTIFICATION_SOUND to TYPE_NOTIFICATION,
                // REQUEST_ALARM_SOUND to TYPE_ALARM.
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished on this path, so it is cleared immediately.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        // The same okCallback is given to the positive and the negative button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * The request code says which sound to set and permissionTrackIndex which row; the stored
     * request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // An empty grantResults, as when the prompt is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, including ones passed to super, so no stale request
        // survives a result.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to open the system write-settings page; the result
     * returns through onActivityResult with REQUEST_MODIFY_SETTINGS.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequestCode = type;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the settings page for this app directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // From API 23 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Clears the running task and the pending item at once, then on the main thread replaces the
     * progress dialog with the info dialog filled from the item and the stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // With trackInfoItem cleared, onSaveInstanceState no longer stores a pending fetch, so a
        // recreated screen does not fetch again.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Dialog calls are posted to the handler so they run on the main thread even if the
            // listener runs elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio461695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastMetadata.empty() is compared by identity. Getting that instance back means
                    // there are no stream details, the same as null.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        // The platform line separator joins the title and the status lines.
                        String sep = System.getProperty("line.separator");
                        // Worked example: item title "Radio X" and song title "A - B" give "Radio
                        // X", a blank line, then "A - B"; an empty song title leaves just "Radio
                        // X".
                        if (info.getSongTitle().length() > 0) {
                            Audio461695.this.trackInfoTitle = (item.title + sep + sep) + info.getSongTitle();
                        } else {
                            Audio461695.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, zero the offline text; then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate follow, one per line.
                        Audio461695.this.trackInfoShoutcast = (Audio461695.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep) + Audio461695.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep + Audio461695.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + sep + Audio461695.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + sep + Audio461695.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio461695.this.trackInfoTitle = item.title;
                        Audio461695.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections.
                    Audio461695.this.trackInfoArtist = "";
                    Audio461695.this.trackInfoAlbum = "";
                    Audio461695.this.trackInfoYear = "";
                    Audio461695.this.trackInfoDescription = item.description;
                    Audio461695.this.trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the view, and
                    // onSaveInstanceState records the dialog as open.
                    Audio461695.this.showingTrackInfo = true;
                    Audio461695.this.showDialog(DIALOG_TRACK_INFO);
                    Audio461695.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * False for null. Otherwise true unless the URL equals lastBadHtml; with lastBadHtml null, any
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(this.lastBadHtml);
        }
        return isNew;
    }

    /**
     * DIALOG_TRACK_INFO builds an alert dialog around the inflated info layout;
     * DIALOG_GETTING_TRACK_INFO builds an indeterminate progress dialog whose cancel stops the
     * fetch; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The layout is inflated without a parent because the alert dialog adopts it as
                // its view.
                LayoutInflater factory = LayoutInflater.from(this);
                View layout = factory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll position.
                this.trackInfoView = layout;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so the dialog is not recorded
                                // as open once dismissed.
                                Audio461695.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio461695.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and drops the item, and removeDialog discards the
                // dialog instance; nothing happens here if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio461695.this.infoTask != null) {
                            Audio461695.this.infoTask.cancel(true);
                            Audio461695.this.infoTask = null;
                            Audio461695.this.trackInfoItem = null;
                            Audio461695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs on every showDialog. For the info dialog it shows each section only when its text is
     * non-empty; for the progress dialog it starts the matching fetch or fails with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Heading, divider line and text of a section are shown or hidden together, so no
            // empty heading is left on screen.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View trackInfoTitleText = this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    final TextView titleText = (TextView) trackInfoTitleText;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                View trackInfoArtistText = this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year and stream sections follow the same pattern: non-empty
                // text shows all three views, null or empty hides them.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        TextView artistText = (TextView) trackInfoArtistText;
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                View trackInfoAlbumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        TextView albumText = (TextView) trackInfoAlbumText;
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                View trackInfoYearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        TextView yearText = (TextView) trackInfoYearText;
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                View trackInfoShoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        TextView shoutcastText = (TextView) trackInfoShoutcastText;
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                View trackInfoDescText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescText != null) {
                        TextView descText = (TextView) trackInfoDescText;
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Only the description branch restores the saved scroll position.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the view has been laid out
                            // with its new text.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, Audio461695.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescText != null) {
                        trackInfoDescText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied into a final local because the listener below runs later, by
            // which time the field may have been cleared.
            final AudioItem itemToGetInfo = this.trackInfoItem;
            if (itemToGetInfo != null) {
                // Live streams fetch stream metadata; other items use the asset or remote metadata
                // task.
                if (itemToGetInfo.streamType.isLive()) {
                    // A URL equal to lastBadHtml is shown at once with empty metadata, which
                    // showTrackInfo handles like null.
                    if (!isNewHtml(itemToGetInfo.url)) {
                        showTrackInfo(itemToGetInfo, ShoutcastMetadata.empty());
                    } else {
                        // The listener passes the loaded metadata on, and showTrackInfo fills the
                        // stream section from it.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                showTrackInfo(itemToGetInfo, info);
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{itemToGetInfo.url});
                    }
                } else {
                    // For non-live items the listener ignores the metadata and passes null, so the
                    // dialog shows the title and description only.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata metadata) {
                            showTrackInfo(itemToGetInfo, null);
                        }
                    };
                    // Assets are opened here, on the main thread, and the descriptor is handed to
                    // the task.
                    if (itemToGetInfo.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String fileName = itemToGetInfo.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Worked example: folder "audio" and file "a.mp3" give "audio/a.mp3";
                            // a null or empty folder gives "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are cleared and, on the main thread,
                            // the progress dialog is removed and a toast is shown.
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio461695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio461695.this,
                                                getString(R.string.no_track_info),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{itemToGetInfo.url});
                    }
                }
            } else {
                // No item means nothing to fetch, so the progress dialog is removed and the "no
                // track info" toast shown.
                if (this.handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio461695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio461695.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen: if access is now granted, the stored request
     * continues with the storage permission check; otherwise it is dropped. Every result is still
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MODIFY_SETTINGS:
                if (this.canWriteSettings()) {
                    // Both stored values must still be set; a request cleared in the meantime is
                    // not resumed.
                    if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                        requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
                    }
                } else {
                    // Access still missing, so the request is dropped.
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports true unless the TelephonyManager says there is no phone radio; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone() {
        boolean isCell = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE turns the result false.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isCell = false;
            }
        }

        return isCell;
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist exists, the index is valid, the
        // item is not live, and for a ringtone the device has a phone radio. Then
        // SetRingtoneService gets the item, the playlist folder and the type; its outcome arrives
        // as a broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set, and the toast names the chosen type through
                    // typeName.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{typeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds pass on any device; only the ringtone needs a
                    // phone radio.
                    if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {

                        // The folder is sent alongside the item, as in the asset path in
                        // onPrepareDialog.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // setAsSound receives only the three RingtoneManager constants from
            // requestRingtonePermission and onRequestPermissionsResult.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Brings the cache records for this playlist in line with the files on disk and with the
     * service's playback state off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by AudioCacheServiceReceiver before execute; the task reads the activity's playlist
         * and services through it.
         */
        Audio461695 activity;

        /**
         * Needs both the playlist and the cache service. With the player service connected the
         * loop also updates playing, streaming, paused and stopped states; without it only the
         * files are checked. Each change adds to numItems.
         */
        @Override
        protected final Boolean doInBackground(Void... ignored) {
            boolean changed = false;
            int numItems = 0;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.cacheService != null) {
                // With caching disabled fileFound is always false, so every downloaded flag is
                // cleared and DOWNLOADED states fall back to NONE.
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                // The isCancelled() test in each loop lets cancel(true) from onStop end the loop
                // between items.
                if (this.activity.audioService != null) {
                    boolean isThisActivity = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, every isThisActivity check below
                    // keeps the current-item branches from running, and any item left marked
                    // PLAYING or STREAMING is set to STOPPED.
                    AudioItem currentItem = isThisActivity ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    // The playlist is read from the activity on each step, so a list swapped
                    // meanwhile by the receiver is iterated from that moment on.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String fileUrl = playlistItem.url;
                            // Decides which single item may keep or receive a PLAYING, STREAMING
                            // or PAUSED state.
                            boolean playlistItemIsCurrent = playlistItem.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileUrl);
                                // Flag set but file missing: the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileFound = cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        this.activity.cacheService.setDownloadedFlag(fileUrl, false);
                                        numItems++;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED but flag not set: the flag is set if the
                                    // file exists, otherwise the state drops to NONE; either way
                                    // it counts as a change.
                                    boolean fileFound = cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileFound) {
                                        this.activity.cacheService.setDownloadedFlag(fileUrl, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    numItems++;
                                }
                                // state comes from the cacheItem fetched above, not from any
                                // status set in this step.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items still QUEUED are started, as long
                                // as they are downloadable and not live.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                                        this.activity.cacheService.download(playlistItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisActivity || !playlistItemIsCurrent)) {
                                    // PLAYING or STREAMING is reset to STOPPED for any item that
                                    // is not the current one of the service's playlist.
                                    this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                    numItems++;
                                }
                            }
                            // The current item's state follows the service: streaming or playing
                            // while playing, paused while paused; a stopped service leaves it as
                            // it is.
                            if (isThisActivity && playlistItemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    numItems++;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    numItems++;
                                }
                            }
                        }
                    }
                    // Worked example: one stale downloaded flag plus the current item set to
                    // PLAYING gives numItems = 2 and changed = true.
                    changed = (numItems > 0);
                } else {
                    // Without the player service only the file checks run; playback states are
                    // left untouched.
                    int playlistSize = this.activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String fileUrl = playlistItem.url;
                            if (this.activity.cacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileUrl);
                                if (cacheItem.downloaded) {
                                    boolean fileFound = cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        this.activity.cacheService.setDownloadedFlag(fileUrl, false);
                                        numItems++;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileFound) {
                                        this.activity.cacheService.setDownloadedFlag(fileUrl, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    numItems++;
                                }
                            }
                        }
                    }
                    changed = (numItems > 0);
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return changed;
        }

        /**
         * Empty on purpose: after cancel, onPostExecute is not called, so the list is left as it
         * is.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Without the menu item only progressPending is set; onCreateOptionsMenu starts the animation
     * when it finds the item.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * progressPending is always cleared, so a stopped animation is not restarted when the menu is
     * built again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist, play otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Manage the play/pause buttons.
        boolean callItPlaying = isPlaying && isPlaylistInService();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (callItPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (callItPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is drawn in the primary color, off in the muted accent; any other mode is drawn
     * as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                // The SHUFFLE case only changes the tint and keeps the current drawable.
                case SHUFFLE:
                    shuffleBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and other modes show the plain icon in the accent color; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the primary color is
                    // what shows.
                    repeatBtn.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Finds the seek bar again each time, then either mirrors the service's track, position,
     * duration and state, or, when the service is missing or on another playlist, resets
     * everything to the "no track" state and redraws the list.
     */
    private void refreshPlaybackUi() {
        // No seek bar in the layout means nothing here is updated, not even the title or buttons.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only a connected service holding this playlist may drive the controls.
        if (audioService != null && isPlaylistInService()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when no view is cached, no text is stored, or the
                // text is the "no track" string, so a title set by a broadcast is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from the service shows 0:00 and a progress of 0.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }
                // While playing, progressUpdater starts one second later and keeps rescheduling
                // itself.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // User drags seek the service only while it still holds this playlist; the time label
            // follows the drag in any case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistInService()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Fallback state: seek bar disabled and empty, play button shown, times reset.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");

            // Also stores the "no track" text in statusText, which the STOPPED and now-playing
            // branches of the receiver compare against.
            this.setTrackTitle(this.getString(R.string.no_track));
            stopBlink();

            // The list is redrawn so rows do not keep a playing mark from another playlist.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.action.LOAD")
                .setClass(this, Audio461695_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", CONTENT_FILENAME);
        // 0 is passed while the info dialog is active and 86,400,000 otherwise.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves the playlist it holds as current, so it is handed over first.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.action.SAVE")
                .setClass(this, Audio461695_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", CONTENT_FILENAME);
        // setCurrentPlaylist runs before startService, so the SAVE action finds this list.
        Audio461695_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(loadIntent);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, appends the URL when
     * shareable, falls back to the URL alone when there is no title, and wraps the result in the
     * listening_to string. A null item yields listening_to applied to an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Worked example: title "Song", artist "Art", no album, year "1999" give "Song
                // (Art, 1999)"; with only an album "Disc" it is "Song (Disc)".
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasAlbum) {
                            trackInfo += ", " + trackAlbum;
                            if (hasYear) {
                                trackInfo += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo += trackYear;
                    }
                    trackTitle = trackInfo + ")";
                }
                // A shareable URL is appended after a space.
                if (item.isUrlShareable()) {
                    msg = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.url;
                } else {
                    msg = trackTitle;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // No title: the URL is used on its own if present, otherwise the text stays empty.
                msg = item.url;
            }
        }
        // Every path is wrapped in the listening_to string, including an empty one.
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * On each connection the cache service is pointed at "audio_cache.dat" and then given this
     * screen's own cache file through mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, read with get().
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectCache is called before mergeAndDeleteCache, so the merge goes into the
            // selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461695_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service dies unexpectedly; onStop clears cacheBound itself.
            cacheBound = false;
            sourceTask = null;
        }
    };

    /**
     * On connection it redraws the UI, starts blinking if paused on this playlist, reconciles the
     * playlists, serves a pending auto-play and redraws the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Playlist updated;
            // The service reference may be null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio461695.this.serviceBound = true;
            // Redraws before the playlists are reconciled, so the first draw reflects only whether
            // the service already held this playlist.
            refreshPlaybackUi();
            // Blinking starts only for this playlist's paused playback.
            if (audioService != null && isPlaylistInService()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            // An empty service receives this screen's playlist; a service holding the same
            // playlist lends its instance to this screen and the adapter, so both share one object
            // and its current index.
            if (playlist != null && audioService != null) {
                updated = audioService.getPlaylist();
                // A null or empty service playlist is replaced with the local one.
                if (updated == null || updated.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(updated);
                    if (isSamePlaylist) {
                        // From here on the activity and the service hold the same Playlist object.
                        playlist = updated;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter pa = (PlaylistAdapter) trackList.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(updated);
                        }
                    }
                }
                // Same precedence as in updatePlaylistAdapter, but here the track is played
                // without checking the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn last, once the playlist has been settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Null and empty messages are ignored; one toast instance is reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created with empty text, then set to the message below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The path is taken relative to the cache service's directory; no service, or a null or empty
     * path, gives false.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCacheDirectory(), path).exists();
    }

    // Carries the service's current track and state over to a freshly loaded copy of the playlist.
    private void mergePlaylist(Playlist newPlaylist) {
        // Needs a connected service and a new playlist. Without a service playlist it only hands
        // the new list over; with one that is a different playlist it returns without handing
        // anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds the identical list, its current index is not
                // re-mapped and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // Callers assign the manager's list to this.playlist before calling, so
                    // this.playlist and newPlaylist are the same object here.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new playlist's item at that index
                    // is the service's current item. Otherwise the item is looked up in the new
                    // playlist, first as the same item and then by URL. -1 means neither lookup
                    // matched.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Worked example: the service says index 5, but item 5 of the new list is
                    // another track; the service's current track is found at 7, so 7 becomes
                    // current. With -1 the new list's index is left as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is reset to 0 when the list is handed over, as in the other places that
            // call setPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * LOADED starts a cache sync unless one is still running; every cache broadcast, including
     * DOWNLOADED and DELETED, redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The AsyncTask status check prevents two sync tasks from running at once.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio461695.this;
                cacheTask.execute();
            }
            // The list is redrawn right away, before any sync task finishes.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Non-null exactly while this receiver is registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    /**
     * LOADED and EXPANDED both replace the local playlist with the manager's, carry over the
     * modes, merge with the service and update the adapter and indicators. NOT_LOADED starts an
     * expansion, an EXPANDING error stops the animation, and SAVED triggers nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist;
            String action = intent.getAction();
            // Loaded: also saved again, and the playback UI redrawn.
            if ("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local list before it is replaced; a connected service
                // without a playlist counts as the same, and a missing service counts as
                // different.
                isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isSamePlaylist = true;
                    } else {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }
                // The modes are read before the list is replaced, so a preference, or else the old
                // list, decides them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list from the manager leaves the screen as it was.
                Playlist updated = Audio461695_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // this.playlist already points to the new list here, which is what
                    // mergePlaylist expects.
                    mergePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager straight away.
                    savePlaylist();

                    // isSamePlaylist can be true only when audioService is non-null, so the
                    // service is always present here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistInService()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist; expand a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: same steps as LOADED, but without savePlaylist or refreshPlaybackUi;
                // the expand request already asked the manager to save.
                isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isSamePlaylist = true;
                    } else {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio461695_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no list to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Successfully saved a playlist.
            } else if ("com.mivorio.dev704580.app868486.Audio461695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws if it is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes anything on screen; loading and saving errors
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
            }
        }
    }

    /**
     * Both outcomes of SetRingtoneService are received, but neither produces feedback in this
     * class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Successfully set the sound.
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
                // Error setting the sound.
            }
        }
    }

    /**
     * Drops every broadcast while the service is not on this playlist, then handles state,
     * position, now-playing text and errors; TRACK_CHANGED triggers nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check comes before all actions, so a position or title from another screen's
            // playback never reaches these views.
            if (!isPlaylistInService()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed.
                String playbackStateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Playing: full redraw, which also starts the progress updater, then pause
                    // shown and blinking stopped.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Stopped: position and time reset, play shown, blinking stopped; the seek bar
                    // is looked up again if onStop dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real track title is cleared to blank, while the "no track" text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the title comes from the service and the pause button is shown
                    // even before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Showing pause while loading lets the user pause a track that has not
                        // started yet.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Paused: play shown and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while no seek bar is cached, such as after onStop and before the next
                // refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" string.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, text arriving while a real title is showing is blanked, in
                    // line with the STOPPED branch.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes this do nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Cached the same way; stopBlink acts only once this view has been cached.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved in the bundle and
     * compared by the receiver.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Runs on the seek bar's message queue and schedules itself again every 1000 ms while the
     * service is playing; once playback stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 shows 0:00; the progress value itself is kept within the bar's range by
                    // the widget.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the chain on pause or stop;
                    // refreshPlaybackUi starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called while paused on this playlist; the timer runs the blink runnable declared with the
     * fields.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been cached by setCurrentTime.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            // The time is made visible afterwards so it does not stay hidden if the timer stopped
            // on an "off" tick.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches by view id: play, pause and stop go to the service as intents; prev and next go
     * to the service when it holds this playlist, and otherwise only move the local index; the
     * indicators switch the modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service first, so the index sent belongs to the
            // list the service then holds.
            if (id == R.id.play) {
                if (audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction())
                            .setClass(this, this.audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction())
                            .setClass(this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction())
                            .setClass(this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service skips tracks only when it is on this playlist; otherwise the local
                // current index moves and the list is redrawn, without starting playback.
                boolean isCurrentTrack = isPlaylistInService();
                if (isCurrentTrack) {
                    startService(new Intent(audioService.getPrevAction())
                            .setClass(this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as prev: the service's next action, or only the local index advanced
                // with reason MANUAL.
                boolean isCurrentTrack = isPlaylistInService();
                if (isCurrentTrack) {
                    startService(new Intent(audioService
                            .getNextAction())
                            .setClass(this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two modes and passes a toast text, unlike the
                // menu.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }
}
