/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with
 * AudioCacheService both started and bound for downloads. When the playlist is expandable,
 * Audio461336_PlaylistManager loads, expands or saves it. The manager hands the result over
 * through its static current playlist and reports through local broadcasts to
 * PlaylistManagerReceiver, which attaches the list to the audio service and redraws the rows.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it, so
 * service and cache broadcasts reach this screen only between those two calls. Row context menus
 * lead to a metadata fetch for the info dialog, sharing, a permission flow for ringtone-type
 * sounds, and cache downloads. Shuffle and repeat modes are stored in shared preferences and
 * mirrored onto both the local playlist and the service's.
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
 * Serves as click listener for the transport buttons wired in onCreate and as the adapter's
 * row-tap and row-context-menu callback. Each of these paths ends in an intent to AudioService or
 * AudioCacheService, or in a change to the local playlist followed by a row redraw.
 */
public class Audio461336 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * TRACK_INFO shows the gathered text; GET_TRACK_INFO is the indeterminate progress dialog, and
     * preparing it is what starts the metadata fetch for pendingTrackItem.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * These three values have three roles at once: context menu group ids, runtime permission
     * request codes, and the keys onRequestPermissionsResult switches on. They must stay distinct
     * from the other group ids onContextItemSelected decodes (4, 6, 11 to 19).
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone-type action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstLaunch = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor only while it is
     * still -1. It is passed to AppUtils.getAppName when a share message needs its fallback text.
     */
    int accentColor = -1;
    /**
     * True when the track list comes through Audio461336_PlaylistManager instead of being built
     * from resources. It decides whether onStop saves and onRestart reloads, and it is kept in
     * instance state so a recreated screen does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView that finds a bound service, or the next audio
     * service connection, starts track 0 and clears the flag; onCreate sets it to false.
     */
    private boolean playbackPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of refreshPlaylistView or onServiceConnected first has both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache reconciliation task runs at a time: AudioCacheServiceReceiver starts a new
     * one only when this is null or finished, and onStop cancels and drops it.
     */
    private UpdateCacheStateTask cacheTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;
    /**
     * Both references come from the binders in the connection callbacks below and stay null until
     * those connect, so every use checks them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set to null when the cache service disconnects.
     */
    private MetadataLoader trackInfoLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * showingTrackInfo is true from showTrackInfo until the info dialog's OK or cancel. Together
     * with the trackInfo strings and trackInfoScrollY it is written to and read back from instance
     * state, so a recreated activity can fill the dialog again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. Non-null means the progress dialog is up. It is saved
     * as a Parcelable so onPrepareDialog can restart the fetch after recreation, and it is cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * isNewBadHtml compares against this value: a live item whose url equals it is shown without
     * fetching stream metadata. It is carried through instance state, and volatile makes a write
     * visible to every thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Permission type and row index of a ringtone, notification or alarm request that is waiting
     * on a dialog, the permission prompt or the system settings screen. -1 in either means nothing
     * is pending, and denial, cancel and completion each reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the toolbar should offer the refresh action. It is set for expandable playlists
     * and saved in instance state so onCreateOptionsMenu keeps or removes R.id.refresh the same
     * way after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
     * starts it once the item is found, and instance state carries it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item whose action view is expanded to show progress; null whenever the menu
     * was built without it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and texts. These literal values apply until handleColorScheme
     * computes theme colors. After that, defaultTint marks an active mode indicator and accentTint
     * an inactive one.
     */
    private int defaultTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so no second bind starts while one is in flight, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the row context menu is built and again when an entry is
     * chosen. With these values, share is offered and the ringtone, notification and alarm entries
     * are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean progressToggle = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio461336_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    /**
     * Order matters here: views first, then restored state, then the launch intent, then the
     * choice of playlist source, then ads and colors. The playlist choice needs playlistExpandable
     * and the dialog flags restored first, because they decide between loading, expanding and
     * building.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461336_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayControlsVisible toggles them often; the
        // other buttons are only wired to onClick.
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

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // The recycler view is used here and in many later methods without a null check. Fixed
        // size tells the RecyclerView that changes to the items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackDialog = false;

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            // showingTrackDialog becomes true if either the info dialog or a pending fetch was
            // showing; it later chooses the max age passed to loadPlaylist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackDialog = showingTrackInfo;
            // These keys mirror the ones written in onSaveInstanceState. A key spelled differently
            // in either place silently yields null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackDialog = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461336_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved status text at once keeps the last title on screen until the audio
            // service reconnects and updateControls refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so a rotation does not replay an
        // autoplay request that was already handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playbackPending = false;

        // If the manager is already loading or expanding, for example because the activity was
        // recreated during a request, no new request is sent, and the outcome is left to
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio461336_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461336_track_types, R.array.Audio461336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // forceRefresh is true when neither the info dialog nor the progress dialog is
                // being restored. The load then gets 24 * 60 * 60 * 1000 = 86,400,000 ms as its
                // maximum age; otherwise 0 is passed.
                boolean forceRefresh = !showingTrackInfo && !showingTrackDialog;
                loadPlaylist(forceRefresh ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A plain playlist is built at once from the four parallel resource arrays with
                // the stored shuffle and repeat modes and shown directly, with no round trip
                // through the manager.
                playlist = createPlaylist(R.array.Audio461336_track_files, R.array.Audio461336_track_titles,
                        R.array.Audio461336_track_descriptions, R.array.Audio461336_track_types,
                        Playlist.LoadMode.AUTOMATIC, getShuffleMode(), getRepeatMode());
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept. The new instance has no refreshMenuItem yet, so
            // startRefreshAnimation only records the request.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461336_track_types, R.array.Audio461336_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio461336_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Records the display rotation at creation in lastRotation.
        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes handleColorScheme derive the tint from the toolbar theme; onToolbarSwatchReady
        // repeats the call later with the extracted accent color.
        handleColorScheme(-1);
    }

    /**
     * Uses the same file name and playlist id (the activity class name) as expandPlaylist, so a
     * list built here and one produced by the manager carry the same id. fromResources returns the
     * expander that is then configured and built, so the modes are set on that returned object.
     */
    private Playlist createPlaylist(int filesResId, int titlesResId, int detailsResId, int typesResId,
                                    Playlist.LoadMode loadMode, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461336/playlist_34";
        expander = expander.fromResources(this, filesResId, titlesResId, detailsResId, typesResId);
        expander.loadMode = loadMode;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.playlistId = getClass().getName();
        return expander.build();
    }

    /**
     * The parameter shadows the toolbarColor field. With -1 the default tint is the control color
     * of a context themed with R.attr.toolbar_theme, or keeps its previous value when that
     * attribute is missing; any other value is used as given. accentTint is then a muted version
     * of defaultTint under the same theme, or equal to defaultTint when the attribute is missing.
     */
    private void handleColorScheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int tresId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tresId != 0) {
                defaultTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, tresId));
            }
        } else {
            defaultTint = toolbarColor;
        }

        accentTint = defaultTint;

        int tresId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tresId != 0) {
            accentTint = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, tresId), defaultTint);
        }

        // Transport buttons and the title and time texts get defaultTint. The shuffle and repeat
        // indicators get accentTint, which updateShuffleIcon and updateRepeatIcon later replace
        // according to the mode.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }
    }

    /**
     * A primary color of -1 leaves the control bar background as it was. The accent color,
     * possibly -1 too, goes straight to handleColorScheme, where -1 falls back to the
     * theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        handleColorScheme(accentColor);
    }

    // Calculate event name
    private static String getEventName() {
        // Lowercasing "Audio" and appending the suffix gives "audio_event".
        String eventName = "Audio";

        eventName = eventName.toLowerCase() + "_event";

        return (eventName);
    }

    /**
     * Each start binds both services and registers four local receivers; onStop undoes all of it,
     * so broadcasts are handled only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a preference changed elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is the same value the play button and the download-and-play intent
            // send. BIND_AUTO_CREATE creates the service if needed; playback itself starts only
            // through later startService calls with play actions.
            final Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486"
                    + ".audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks register each receiver once per start; onStop unregisters it and sets
        // the field back to null, which lets the next start register it again.
        if (audioCacheServiceReceiver == null) {
            // The cache receiver hears the loaded, downloaded and deleted broadcasts; the audio
            // receiver below hears state, now-playing text, position, track change and error.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connection arrives, updateControls shows the idle state;
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Runs only on a return from stop, and only for expandable playlists. The status the manager
     * left picks the path: EXPANDED starts a fresh expand, SAVED a load with the same 24-hour
     * maximum age as onCreate, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461336_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * The scroll position is saved here, before the process may be killed, and read back by
     * restoreListPosition whenever the playlist view is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding, so two
     * requests for the same file do not overlap.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio461336_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the task's loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight; both flags reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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

        // Dropping these views makes setTrackTitle and updateControls look them up again on the
        // next start. With seekBar null, a pending seekUpdater run does nothing and stops posting
        // itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * The metadata fetch is cancelled and the references to its item and to the service are
     * dropped before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated by a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
     * The manager works on its static current playlist, so a list with this activity's file name,
     * id and modes is placed there before the EXPAND intent starts. The four resource array ids
     * tell the manager where to read files, titles, descriptions and types, and
     * SAVE_AFTER_EXPANDING asks it to write Audio461336_playlist.json afterwards. The result
     * returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461336_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461336/playlist_34";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461336_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461336_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461336_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461336_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461336_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461336_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Can run before the playlist or the service exists: the adapter may hold a null playlist, and
     * the autoplay step waits for both.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist; the scroll
        // position is reapplied from preferences on every call.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461336);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // A pending autoplay starts only when the service is stopped, or paused on a different
        // playlist, so a session of this same list is not interrupted. Either way the request is
        // consumed. Example: autoPlayTrackIndex 3 while the service is paused on this playlist
        // plays nothing and resets the index to -1.
        if (autoPlayTrackIndex >= 0) {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            playbackPending = false;
        } else if (playbackPending) {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
            playbackPending = false;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item is looked up through the adapter, so a tap made before the adapter or the service
     * exists only changes the playlist's current index. Otherwise the playlist is handed to the
     * service and a play intent carries the tapped index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartPending(false);

                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", pos);
                startService(serviceIntent);

                // Clearing trackTitleView makes the next updateControls take the title from the
                // service again instead of keeping the old one.
                trackTitleView = null;

                // If the connection was lost, the activity binds again with the same intent and
                // onServiceConnected then updates the controls; while bound, they update at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }

            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity getPreferences file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        String name = "com.mivorio.dev704580.app868486.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores it with a
     * synchronous commit, so getRepeatMode, which prefers the stored value, reads it back at once.
     * Menu choices pass null and show no toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist. The service's playlist gets the same mode
     * but is reshuffled only when isIdenticalTo says it differs from the local one, so a list both
     * sides share is shuffled once. The mode is then drawn and committed like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = (playlist != null) ? !svcPlaylist.isIdenticalTo(playlist) : true;
                if (different) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref supplies OFF as its default, so the fallbacks
     * (playlist, then service, then OFF) apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return (mode);
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with REPEAT_MODE, a stored name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return (mode);
    }

    /**
     * Reads listIndex from this activity's own preferences; the default 0 is the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, returned when no row is fully visible (an empty list, for example), is
        // stored as 0. The playback state name and the current index go into the same commit.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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

    /**
     * When enabled, share is forced onto the toolbar as an always-shown icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set. It is then captured in
     * refreshMenuItem, and an animation requested earlier starts now. The base class overload
     * receives the inflater with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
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

    /**
     * Runs before each display of the menu, so the checked radio entries always follow the stored
     * modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for cases that set handled. The shuffle entries do not, so their result
     * comes from the base class after the mode has already changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text prefers the service: its now-playing text unless it equals the
            // no_track string, plus the item's url after a space when shareable. With no loaded
            // track it uses the local playlist's current item through formatNowPlaying. An empty
            // message falls back to listening_to with the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isUrlShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item2.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is sent to the service as an intent, not as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // This entry only shows R.string.no_current_track in a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries count as handled only with a playlist; without one, the base
            // class gets the item.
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
            // The scroll position is saved before expanding because the list is replaced when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist matches it
     * with the service's playlist. Most service-driven UI updates and the prev/next routing depend
     * on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry uses the row position as its item id and an action code as its group id;
     * onContextItemSelected reads both back. With no playlist or an invalid position, no entries
     * are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // A missing item still gets a generic header and the feature entries, but neither the info
        // entry nor the cache entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio as reported by hasTelephony; notification
        // and alarm need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(PERMISSION_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(PERMISSION_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(PERMISSION_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // The cache state is read only when the cache service is bound; without it the row is
            // offered the two download entries.
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Decodes the group id into an action and the item id into a row position. Unknown groups and
     * item id -1 go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return (super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            // pendingTrackItem must be set before showDialog, because preparing the progress
            // dialog is what starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;
            // Sharing one row builds its text with formatNowPlaying; a missing item or playlist
            // only shows a toast.
            case 4:
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // With write-settings access the flow moves on to the storage permission. Without it
            // the user is first sent to the system settings screen, and onActivityResult resumes
            // with the same type and position.
            case PERMISSION_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForSave(PERMISSION_RINGTONE, pos);
                    } else {
                        requestPermissionForWrite(PERMISSION_RINGTONE, pos);
                    }
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForSave(PERMISSION_NOTIFICATION, pos);
                    } else {
                        requestPermissionForWrite(PERMISSION_NOTIFICATION, pos);
                    }
                }
                break;
            case PERMISSION_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForSave(PERMISSION_ALARM, pos);
                    } else {
                        requestPermissionForWrite(PERMISSION_ALARM, pos);
                    }
                }
                break;
            // Download without playback goes directly to the bound service, or as a started
            // service intent with AUTOPLAY false when unbound. Live streams and non-downloadable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (item2.isDownloadable()) {
                            if (!item2.streamType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
                                            item2.url);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Download and play wraps a PLAY intent for AudioService in a PendingIntent. The
            // intent carries the row index, player type 0, the playlist id, the manager's action
            // prefix, the title, and a second PendingIntent that asks the manager to load
            // Audio461336_playlist.json. The wrapper is handed to the cache service with the
            // download request.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (item2.isDownloadable()) {
                            if (!item2.streamType.isLive()) {
                                // Each PendingIntent gets its own code from RequestCodes.next().
                                // Play requests for different rows differ only in extras, which
                                // PendingIntent matching ignores, so distinct request codes keep
                                // one from replacing another.
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = item2.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", pos);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
                                            pl.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio461336_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio461336_PlaylistManager.createLoadIntent(this,
                                        "Audio461336_playlist.json");
                                PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                        loadPending);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        serviceIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item2.url, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent(
                                                "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
                                                item2.url);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;
            // A cached file is deleted through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing; for any other row they do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Restart from the beginning: when the row is the current track of the playing
            // playlist, the service also seeks to 0. For any row, the stored progress is reset to
            // 0 when the cache service is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        // Reset the stored playback position
                        if (audioCacheService != null) {
                            String audioFile = playlist.getUrl(pos);
                            audioCacheService.setProgress(audioFile, 0);
                        }

                        progressChanged = true;
                    } else {
                        // Reset the stored playback position
                        if (audioCacheService != null) {
                            String audioFile = playlist.getUrl(pos);
                            audioCacheService.setProgress(audioFile, 0);

                            progressChanged = true;
                        }
                    }

                    if (progressChanged) {
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }

        return (true);
    }

    /**
     * The type and row are stored first because the grant arrives later in
     * onRequestPermissionsResult, which reads permissionTrackIndex; the type doubles as the
     * request code. If permission is already granted, the action runs at once and the pending
     * state is cleared.
     */
    private void requestPermissionForSave(int permissionType, int pos) {
        permissionRequestCode = permissionType;
        permissionTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first. OK requests
            // the permission with the stored code; the other button or a cancel clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461336.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Maps the permission type to the matching RingtoneManager type.
            switch (permissionType) {
                case PERMISSION_RINGTONE:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the option value. The cancel
     * listener covers back presses and touches outside, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, and then nothing runs. The pending
     * state is cleared afterwards for every request code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int permissionType, String permissions[],
                                           int[] grantResults) {
        switch (permissionType) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionType, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The package URI opens this app's page of the write-settings screen. The answer arrives in
     * onActivityResult under WRITE_SETTINGS_REQUEST while the pending type and row stay stored.
     */
    private void requestPermissionForWrite(int permissionType, int pos) {
        permissionRequestCode = permissionType;
        permissionTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so access counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return (allowed);
    }

    /**
     * The metadata listeners call this, possibly off the main thread, so the dialog work is posted
     * to the handler. Clearing metadataTask and pendingTrackItem first means a recreation after
     * this point does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);

                    // Null, or the object empty() returns, means no stream data. With a song
                    // title, the dialog title becomes the item title, two line separators and the
                    // song title: title "Radio One" with song "Tune" gives three lines with an
                    // empty middle one.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current listeners out of capacity, peak, maximum and
                        // bitrate. A nonzero status counts as online.
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + line + getString(
                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + line + getString(
                                R.string.metadata_peak_listeners, info.peakListeners) + line + getString(
                                R.string.metadata_max_listeners, info.maxListeners) + line
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The new dialog opens scrolled to the top, and showingTrackInfo marks it for
                    // saving across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio461336.DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /** Forgets the running fetch and its item, as showTrackInfo does. */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** Removes the progress dialog shown while a fetch runs. */
    void removeAsyncDialogs() {
        removeDialog(DIALOG_ID_GET_TRACK_INFO);
    }

    /** The info dialog opens on the new values from the top, as showTrackInfo opens it. */
    void refreshTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Null never counts as new. Any other value counts unless it equals lastBadHtml, so every
     * value counts while lastBadHtml is null. With lastBadHtml "a", url "b" gives true and url "a"
     * gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are built once per id, then reused and shown again by the activity after
     * recreation, so content goes in onPrepareDialog and only listeners are set here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog does not reopen after
                // the next recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_ID_GET_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and forgets its item;
                // with no running task nothing is reset.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Runs on each showDialog, including the automatic re-show after recreation. That is how a
     * restored dialog gets its text back and a restored fetch restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional section has a heading, a divider line and a text view, shown together
            // when its text is non-empty and hidden together otherwise. An empty title shows
            // track_has_no_title instead.
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the view is laid out. Only a
                            // non-empty description restores the saved offset.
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
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the fetch by item type. A live stream queries stream metadata unless its url
            // equals lastBadHtml, in which case the dialog opens with empty metadata.
            case DIALOG_ID_GET_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.streamType.isLive()) {
                        final boolean newBad = isNewBadHtml(item.url);
                        if (newBad) {
                            ShoutcastMetadataTask task = null;
                            Audio461336StreamInfoListener listener = new Audio461336StreamInfoListener(this,
                                    item);
                            task = new ShoutcastMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // A non-live item has its tags read either from an asset file descriptor
                        // or from its remote url.
                        Audio461336TrackInfoListener listener = new Audio461336TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                // The asset path joins the playlist folder and the item url:
                                // folder "music" with url "a.mp3" gives "music/a.mp3", and a null
                                // or empty folder leaves "a.mp3". openFd throws IOException for a
                                // missing asset; the fetch is then dropped and
                                // Audio461336ShowTrackInfoTask is posted for the item.
                                String assetPath = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio461336ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, no fetch starts and Audio461336UnableToastTask is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio461336UnableToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Back from the system screen, the pending action moves on to the storage permission step when
     * access was granted and both pending values are set; otherwise the pending state is cleared.
     * The base class is called for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestPermissionForSave(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone radio unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean telephonyIsPresent = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyIsPresent = false;
            }
        }
        return (telephonyIsPresent);
    }

    /**
     * Checks run in this order, each failure ending in a toast: mounted external storage, a
     * playlist, a valid index, a non-live item, and telephony for the ringtone type only. The
     * item, the playlist folder and the type then go to SetRingtoneService, which reports to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemNumber, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemNumber) ? playlist.getItem(itemNumber) :
                        null;
                if (item != null) {
                    if (!item.streamType.isLive()) {
                        boolean telephonyEnabled = hasTelephony();
                        if (telephonyEnabled || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String s = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
                        Toast.makeText(this, s,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types this class uses; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return (name);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds "title (artist, album, year)" without the empty parts, adds the url after a space
     * when shareable, and wraps the whole in R.string.listening_to. Example: title "Song", artist
     * "A", no album and year "Y" give "Song (A, Y)" before wrapping.
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String s = item.artist;
                String s2 = item.album;
                String s3 = item.year;
                boolean hasS = (s != null && s.length() > 0);
                boolean hasS2 = (s2 != null && s2.length() > 0);
                boolean hasS3 = (s3 != null && s3.length() > 0);

                if (hasS || hasS2 || hasS3) {
                    // Open paren
                    title += " (";

                    // Add text combinations
                    if (hasS) {
                        title += s;
                        if (hasS2) {
                            title += ", " + s2;
                        }
                        if (hasS3) {
                            title += ", " + s3;
                        }
                    } else if (hasS2) {
                        title += s2;
                        if (hasS3) {
                            title += ", " + s3;
                        }
                    } else if (hasS3) {
                        title += s3;
                    }

                    // Close paren
                    title += ")";
                }

                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                message = title;
            } else {
                // With no title, the url alone is used if it is non-empty. A null item or an empty
                // url leaves an empty string, which listening_to still wraps.
                String assetPath = item.url;
                if (assetPath != null && assetPath.length() > 0) {
                    message = item.url;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Play hands the local playlist to the service and sends the playlist's current index, or 0
     * without a playlist. Pause and stop only send the service action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // Prev and next go through the service only while it plays this playlist.
                // Otherwise they just move the local playlist's current index and redraw the rows,
                // and nothing starts playing.
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat indicator
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each change shows a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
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
                break;
        }
    }

    /**
     * If the menu has not been built yet, the request is kept in startProgressWhenReady, which
     * onCreateOptionsMenu and instance state carry forward.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference; later steps check it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused session of this playlist restarts the blinking time label.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists. A missing or empty service list receives the local
            // one. A matching list is adopted from the service, so both sides share one object and
            // its current index. Any other list is left with the service.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Here a pending autoplay or playback starts whatever the service's state, unlike
                // refreshPlaylistView, which first checks for a stopped or paused service.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playbackPending = false;
                } else if (playbackPending) {
                    playTrack(0);
                    playbackPending = false;
                }
            }

            // The indicators are drawn last, once the service and playlist are settled, because
            // the modes fall back to them when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service selects audio_cache.dat, and mergeAndDeleteCache
            // is given this activity's own file name, Audio461336_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461336" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops trackInfoLoader.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Each tick flips the current time label between visible and invisible. It runs while this
     * playlist is paused and is stopped by resetBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * The seek bar is looked up on every call because onStop drops it. Unless the service plays
     * this playlist, the controls show the idle state and all rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // With a loaded track, the bar's range is the service's duration, and a position
                // or duration of -1 shows as 0:00.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the status is no_track, so newer text from
                    // NOW_PLAYING_TEXT_CHANGED is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currPos = audioService.getCurrentPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        String timeString = TimeFormatter.format(currPos);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second refresh loop in seekUpdater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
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
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }
                });

                // Shows pause while playing and play otherwise.
                setPlayControlsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts itself again every 1000 ms, and stops when the service is gone, onStop has dropped the
     * seek bar, or playback has stopped.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPos = audioService.getCurrentPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        String timeString = TimeFormatter.format(currPos);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.action.LOAD", null,
                this, Audio461336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461336_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so the local one is put there before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.action.SAVE", null,
                this, Audio461336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461336_playlist.json");
        Audio461336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field before calling. isIdenticalTo
        // therefore compares the service's playlist with the new one. If the service plays some
        // other playlist that does not match the new one either, the method returns without
        // handing anything over, and the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.verify();
                if (!svcPlaylist.isIdenticalTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only while the new playlist's item at
                    // that index is the item the service reports as current. Otherwise the current
                    // item is looked up in the new playlist, first by item and then by URI. If
                    // neither lookup finds it, the new playlist's index is left as it was.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, the new one takes over the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Unless the early return above was taken, the service ends up holding the new
            // playlist with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks every row's cache record in the background. Records whose file is gone lose their
     * downloaded flag, records marked DOWNLOADED are confirmed or reset to NONE, queued items are
     * downloaded when auto download is on, and playing states follow the service. The task reads
     * the activity's fields from its background thread, and onPostExecute redraws the rows when
     * anything changed.
     */
    final class UpdateCacheStateTask extends AsyncTask {
        Audio461336 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Counts changed records; the task's result is whether the count is above zero.
            int updateCount = 0;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean fileCacheEnabled = CacheSettings.isCachingEnabled();
                final boolean locationCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                // svcItem is the service's current item when the service plays this playlist,
                // otherwise AudioItem.empty(), so no row matches it as playing.
                AudioItem svcItem = null;

                if (activity.audioService != null) {
                    final boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (alreadyPlaying) {
                        svcItem = activity.audioService.getCurrentItem();
                    } else {
                        svcItem = AudioItem.empty();
                    }

                    final int len = activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; ((i < len) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isPlaying = item.isSameTrack(svcItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag stays only when file caching is enabled and
                                // the file at getFilePath exists. For example, with caching
                                // disabled, every flagged record is cleared and counted.
                                if (cacheItem.downloaded) {
                                    boolean found = false;
                                    if (fileCacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String fileUri = activity.audioCacheService
                                                            .getFilePath(uri);
                                                    File cacheFile = new File(fileUri);
                                                    found = cacheFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        ++updateCount;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled) {
                                        boolean found = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String fileUri = activity.audioCacheService
                                                            .getFilePath(uri);
                                                    File cacheFile = new File(fileUri);
                                                    found = cacheFile.exists();
                                                }
                                            }
                                        }
                                        if (found) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    ++updateCount;
                                }

                                // Uses the state read before the updates above. A queued,
                                // non-live, downloadable item is downloaded only when auto
                                // download is on, and this does not count as a change.
                                CacheItem.CacheState status = cacheItem.state;
                                if (locationCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.streamType.isLive()) {
                                            activity.audioCacheService.download(item.url);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    if (!alreadyPlaying || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        ++updateCount;
                                    }
                                }
                            }

                            // The current row takes STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; any other service state leaves the row
                            // as it is.
                            if (alreadyPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    ++updateCount;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    ++updateCount;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and no playback state changes.
                    final int len = activity.playlist.size();

                    for (int i = 0; ((i < len) && (!isCancelled())); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean found = false;
                                    if (fileCacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String fileUri = activity.audioCacheService
                                                            .getFilePath(uri);
                                                    File cacheFile = new File(fileUri);
                                                    found = cacheFile.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        ++updateCount;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled) {
                                        boolean found = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String fileUri = activity.audioCacheService
                                                            .getFilePath(uri);
                                                    File cacheFile = new File(fileUri);
                                                    found = cacheFile.exists();
                                                }
                                            }
                                        }
                                        if (found) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    ++updateCount;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (updateCount > 0);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task never redraws.
            boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * visible means playing. Pause is shown and play hidden only when the service is also playing
     * this playlist; otherwise play is shown.
     */
    private void setPlayControlsVisible(boolean visible) {
        boolean realVisible = visible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An active SHUFFLE indicator keeps its drawable and takes defaultTint. SEQUENTIAL and any
     * other mode reset the shuffle drawable and take accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentTint. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending with defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message updates the toast already shown; a null or empty
     * message shows nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Views are looked up on first use and cached in fields.
     */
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
     * statusText is recorded even when the view is missing; instance state saves it, and
     * updateControls and AudioServiceReceiver consult it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Reset blink timer
    private void resetBlink() {
        // Acts only when the time label is known: it stops the timer and leaves the label visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback started
     * from another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name, which valueOf turns back into the
                // enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayControlsVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        setPlayControlsVisible(true);
                        resetBlink();
                        break;
                    // Paused starts the blinking time label; Playing stops it through resetBlink.
                    case Paused:
                        setPlayControlsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped zeroes the controls and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayControlsVisible(false);
                        resetBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so each one reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text
                // becomes an empty title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title stays.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlistLoaded is computed against the old local playlist before it is replaced.
                // It is true when the service is bound and has no playlist or one matching the old
                // list. A service playing some other list gives false, which leaves the hand-over
                // to attachPlaylistToService.
                boolean playlistLoaded = true;
                if (audioService == null) {
                    playlistLoaded = false;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistLoaded = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's new list takes the stored shuffle and repeat modes, is given to
                // the service, shown, and saved back through the manager.
                Playlist newPlaylist = Audio461336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load but without the save, because the expand request already
                // asked for SAVE_AFTER_EXPANDING; the refresh animation stops in either case.
                boolean playlistLoaded = true;
                if (audioService == null) {
                    playlistLoaded = false;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistLoaded = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio461336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error stops the animation; save and load errors change nothing
                // here.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a UpdateCacheStateTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only LOADED starts a reconciliation task, and only when none is running; every
            // broadcast this receiver gets redraws the rows at once.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new UpdateCacheStateTask();
                cacheTask.activity = Audio461336.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
}
