/*
 * Shows one playlist of audio tracks with a transport bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService, while a second bound
 * AudioCacheService tracks downloads of remote tracks. A non-expandable playlist is built at once
 * from resource arrays. An expandable one is loaded or expanded by Audio461575_PlaylistManager,
 * which passes the result back through its static current-playlist slot and local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the local
 * receivers, and onStop saves, unbinds and unregisters them, so service broadcasts only reach the
 * screen while it is started. Row context menus lead to track info dialogs, sound setting after
 * permission checks, sharing and cache actions.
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

public class Audio461575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is issued, so onStart does not bind twice while a connection is pending, and
     * onStop still unbinds a connection that was requested but has not yet completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. onStart uses it
     * to decide whether to start and bind the cache service again.
     */
    private boolean cacheBound;
    /**
     * -1 means not yet computed; onCreate fills it from AppUtils, and it is passed to
     * AppUtils.getAppName when building share text.
     */
    int appAccentColor = -1;
    /**
     * accentColor tints the active controls and tintColor the inactive shuffle and repeat
     * indicators. Both keep these initial values until applyThemeColors replaces them.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int swatchColor;
    /**
     * -1 in either field means no request is pending. Otherwise they hold the sound type code (1
     * ringtone, 2 notification, 3 alarm) and the playlist row, and carry them across the
     * write-settings screen and the storage permission prompt until one of the handlers clears
     * them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved in the
     * instance state, and the receivers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the thread
     * that created the activity, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingLoader;

    // List
    protected RecyclerView recyclerView;
    /**
     * Shared with restoreListPosition and saveListState, which scroll to and read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    // Context menu
    private boolean ringtoneAllowed = false;
    /**
     * Only shareAllowed starts true, so by default the context menu offers ringtone, notification
     * and alarm entries only if these flags are changed, and onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    // Refresh
    private MenuItem refreshItem;
    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. progressPending
     * records that the spinner was requested before that item existed, so the menu can start it
     * later. Both survive recreation through the bundle.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    // Auto-play
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the row index from the launching intent, -1 for none. It takes
     * precedence over playOnConnect, and each is consumed once, either when the service connects
     * or in refreshAdapter.
     */
    private boolean playOnConnect;
    // Track info
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so dialog cancellation and onDestroy can cancel it.
     */
    MetadataTask currentTask;
    /**
     * Persisted under the key "LastBad7Html". When it equals a live item's URL, isNewTrackInfoUrl
     * returns false and no metadata task is started for that URL.
     */
    volatile String lastBadHtml;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. It selects between
     * building the playlist in place and going through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and onSaveInstanceState records the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected or a manager broadcast it may be the
     * same object the service holds, so changes to its index or modes are then seen by the service
     * too.
     */
    private Playlist playlist;
    // Progress ui
    private ImageButton playButton;
    /**
     * Looked up once in onCreate and again lazily by updatePlayButtons if still null.
     */
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped on each blinker tick; its value decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * At most one cache reconciliation runs at a time. A new one starts only when this is null or
     * finished, and onStop cancels it.
     */
    private CacheStateTask cacheTask;

    // Track Info
    private View trackInfoView;
    /**
     * The dialog 2 contents are kept in fields rather than in the view, so onSaveInstanceState can
     * write them out and onPrepareDialog can fill a freshly created dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable() {
        // The base class decides reachability; this screen only supplies the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Connection to the playback service. On connect it reconciles the playlist, then starts any
     * pending auto-play; on disconnect it only clears the bound flag and leaves audioService in
     * place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder exposes the service through serviceReference. The later checks allow for
            // a null result from get().
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Redraws the transport bar from the service's state before the playlist is
            // reconciled, so a restarted screen shows the current position right away.
            refreshPlaybackUi();
            // A paused session on this playlist makes the time text blink, as the Paused broadcast
            // does.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's object so both share one current index, and the
                // adapter is pointed at it. A different non-empty playlist in the service is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // Auto-play runs only here or in refreshAdapter, whichever sees both a playlist
                // and a service first. Both flags are cleared so it happens once; for example
                // AutoPlayTrack = 3 plays row 3 and then resets to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // saved preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file before merging the entries of the per-activity file
            // into it and deleting that file.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The bound flag and pendingLoader are reset; cacheService keeps its last reference.
            pendingLoader = null;
        }
    };

    // Toggles the current time text on each tick while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets visibility from blinkVisible and then flips it, so the time text
            // alternates between shown and hidden. stopBlink restores it to visible when blinking
            // ends.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type string passed to the base class for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461575_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false tells the base class not to handle the custom window color itself.
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is obtained first because onStart registers every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461575_activity_title);

        View view;
        // The transport bar lives in a ViewStub. After the first inflation the stub is gone from
        // the hierarchy, so the lookup returns null and this block is skipped. Passing NO_ID as
        // the inflated id lets the inflated layout keep its own ids.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and every listener is attached only
        // when the view exists, so layouts without some of these controls still work.
        if (playButton == null) {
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is required; setLayoutManager runs before any adapter is set in refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // Restore state
        boolean getInfo = false;
        // State restored here feeds the playlist decision below: a pending item or a showing
        // dialog changes how old a saved playlist may be.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461575_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playOnConnect is always reset here; nothing in this method sets it to true.
        playOnConnect = false;
        if (!(Audio461575_PlaylistManager.isBusy(this))) {
            // No expansion in progress.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461575_track_types, R.array.Audio461575_track_files);
            // Expandable playlists are loaded from the saved file through the manager, and the
            // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The default
            // maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24L * 60L * 60L * 1000L; // 1 Day
                // Load the playlist file regardless of age if track info is pending or showing.
                if (showingTrackInfo || getInfo) {
                    // 0 is passed on as the maximum age when track info is pending or showing.
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Built synchronously, so the adapter can be filled right away. The expander takes
                // the saved shuffle and repeat modes and uses the class name as the playlist id,
                // which is what isSamePlaylist checks compare against.
                builder.fileName = "Audio461575/playlist_49";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio461575_track_files, R.array.Audio461575_track_titles,
                    R.array.Audio461575_track_descriptions, R.array.Audio461575_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, because a
            // recreated activity already restored them from the bundle. The finished playlist
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461575_track_types, R.array.Audio461575_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461575_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad container is filled here and again in onDelayedAdLoad.
        AdManager.loadAd(this, adLayout);

        // Save the current orientation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display rotation at creation is recorded; it stays -1 if there is no default
        // display.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A tag of -1 means derive the accent from the toolbar theme attribute. Any other value is
     * used as the accent color directly. The muted tint is always derived from the accent, and
     * each theme lookup is skipped when the attribute resolves to 0, leaving the previous color.
     */
    private void applyThemeColors(int tag) {
        if (tag == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            accentColor = tag;
        }

        tintColor = accentColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, resId), accentColor);
        }

        // Play, pause, previous, next, the title and both time texts get the accent. The shuffle
        // and repeat indicators get the tint; updateShuffleIndicator and updateRepeatIndicator
        // later recolor them with the accent when their mode is on.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int tswatchColor, int taccentColor) {
        // A swatch of -1 means none is available, so the transport bar background is left as is
        // while the accent is still applied.
        if (tswatchColor != -1) {
            // Save the final swatch for use by custom methods.
            swatchColor = tswatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(taccentColor);
    }

    private SharedPreferences getPrefs() {
        // This named preferences file holds the saved shuffle and repeat modes. The list position
        // lives in the separate file returned by getPreferences.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventTag() {
        // Evaluates to "audio_event"; callers in this class do not use the returned value.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a change made on another screen takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService will trigger onCreate for the service if the service is not running.
        if (!serviceBound && !bindRequested) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // The play requests in this class also pass player type 0 under this extra.
            service.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters them and sets
        // them back to null, so each start registers each receiver exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the progress area (especially if the activity is restarted).
        refreshPlaybackUi();

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The same intent is used to start and to bind the service.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache receiver triggers a CacheStateTask on LOADED and redraws the list on LOADED,
        // DOWNLOADED and DELETED.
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are handled here. If the manager reports EXPANDED, expansion
        // runs again. If it reports SAVED, the saved file is reloaded when it is under 24 * 60 *
        // 60 * 1000 = 86,400,000 ms old; the int product is widened to long.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461575_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000); // 1 Day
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

        // The scroll position and playlist state are written on every pause, so a later
        // restoreListPosition sees the latest row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and only if the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio461575_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // A running reconciliation is cancelled; its onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even if no connection has arrived yet, and resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cached title and seek bar views are dropped, so refreshPlaybackUi and setTrackTitle
        // look them up again after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressPending.
        stopRefreshSpinner();

        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled, and the pending item and service reference are
        // cleared before the base class tears down, so late callbacks find nothing to continue
        // with.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. The item is written only when a fetch is pending, so
        // a missing key restores null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts a manager expansion. An empty shell playlist carrying the file name, load mode,
        // saved modes and class-name id is published as the manager's current playlist, and the
        // intent passes the resource array ids. SAVE_AFTER_EXPANDING asks the manager to write
        // Audio461575_playlist.json when it finishes. The result arrives as PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio461575_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio461575/playlist_49";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        Audio461575_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461575_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461575_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461575_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461575_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461575_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, or later in onCreateOptionsMenu if the refresh item does not
        // exist yet.
        startRefreshSpinner();
    }

    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, so scroll state and
        // view holders are kept. The saved list position is then restored.
        if (recyclerView == null) return;
        // refresh the adapter .
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio461575));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Update the list to show the last track the user selected.
        restoreListPosition();

        // Restore playback?
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different playlist,
            // so a session that is playing or paused on this playlist is not interrupted.
            // autoPlayTrack is cleared even when nothing is played. Without a service both flags
            // stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so the playOnConnect reset below is skipped.
                return;
            }
            playOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) return;
        playTrack(pos);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The playlist index changes first. The row is looked up through the adapter, and if there
        // is no adapter item or no service only the index moves. Otherwise the service receives
        // the playlist and a play intent with the row index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (pa != null) ? (AudioItem)pa.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            // Sent through startService rather than a bound call, so the service keeps running
            // independently of the binding.
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // When the connection was lost, the play intent is reused to bind again, and
            // onServiceConnected then redraws the UI.
            if (!serviceBound) {
                // Rebind if the service connection was lost.
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The mode is applied to the service and the local playlist, which may be the same object, and
     * then persisted. commit writes synchronously, so a following getRepeatMode reads the new
     * value. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
     * reshuffled only if it is not identical to the local one, so a shared object is not shuffled
     * twice. Turning shuffle off only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || p.isIdenticalTo(playlist) == false)) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns a value whenever the preferences object exists, defaulting
        // to OFF, so the playlist and service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode result = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final
        // fallback.
        Playlist.ShuffleMode result = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
            String sRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return (Playlist.RepeatMode.valueOf(sRepeat));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String sShuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return (Playlist.ShuffleMode.valueOf(sShuffle));
        }
        return null;
    }

    private void restoreListPosition() {
        int pos = 0;
        // Reads the activity-private preferences, not getPrefs; "listIndex" is written by
        // saveListState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playback state name and
            // current index are stored only when a playlist exists.
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) n = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor se = prefs.edit();
                if (se != null) {
                    se.putInt("listIndex", n);

                    if (playlist != null) {
                        se.putString("playerState", playlist.playbackState.name());
                        se.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    se.commit();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Share and Refresh
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an action when visible and removed entirely otherwise. The refresh
        // item is kept only when refreshNeeded, and if a spinner was requested before the item
        // existed it starts here. The base overload is called with false as its last argument.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Repeats the action setting of the line above and sets the share icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove completely (since we don't want the item to show in the overflow menu).
            menu.removeItem(R.id.share);
        }
        // Refresh can appear in the ActionBar or as an overflow item.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            // Remove completely (since we don't want the item to show in the overflow menu).
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current modes: shuffle_mode_off for SEQUENTIAL and
        // shuffle_mode_on for anything else; repeat_mode_off unless the mode is ONE_TRACK or
        // ALL_TRACKS.
        MenuItem root = menu.findItem(R.id.shuffle_mode);
        if (root != null) {
            SubMenu sub = root.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        root = menu.findItem(R.id.repeat_mode);
        if (root != null) {
            SubMenu sub = root.getSubMenu();
            if (sub != null) {
                int n = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(n);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Returns true for the cases that set handled; the others fall through to the base class.
        switch (item.getItemId()) {
            // Refresh can appear in the ActionBar or as an overflow item.
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the adapter's playlist.
                saveListState();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Build a helpful message for the person you're sharing with.
                String msg = "";
                // With a loaded track, the text is the now-playing text unless it is the no_track
                // string, followed by the item's URL when shareable. For example "Song" and a
                // shareable URL give the listening_to text for "Song", a space, then the URL.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem c = audioService.getCurrentItem();
                    if (c != null && c.isUrlShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += c.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    msg = buildNowPlayingText(current);
                }
                // The app name is used when nothing else produced text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }

                // Initialize the intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries do not set handled, so the return value comes from the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Each repeat entry takes effect only when a playlist exists.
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
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistActive() {
        // False when either side is null. Otherwise the result is whether the service's playlist
        // has the same identity as the local one; many handlers use this to decide whether service
        // commands apply to this screen.
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist pb = audioService.getPlaylist();
            active = playlist.isSamePlaylist(pb);
        }
        return active;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Context Menu
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id and the row position in the item id, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
        // download and play, 12 download, 13 cancel download, 19 delete download.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // The info entry appears only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony.
        if (ringtoneAllowed) {
            // Phone
            if (hasTelephony()) {
                // Add group, item id, order, and resource
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
        // Cache entries are offered only for downloadable, non-live items. A cached file gets
        // delete. A queued or downloading one gets cancel. Otherwise both download entries are
        // offered. Without a bound cache service the state counts as NONE and the download entries
        // appear.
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
    public boolean onContextItemSelected(MenuItem aMenuItem) {
        // -1 as the item id means the entry did not come from this menu's row encoding, so the
        // base class handles it.
        int index = aMenuItem.getItemId();
        if (index == -1) {
            return (super.onContextItemSelected(aMenuItem));
        }

        int group = aMenuItem.getGroupId();
        switch (group) {
            case 6:
                // Stores the row as the pending item and opens the progress dialog;
                // onPrepareDialog for id 3 starts the fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound type is re-checked against its flag. If settings can already be
                // written, the flow goes straight to the storage permission; otherwise the
                // write-settings screen comes first, and onActivityResult continues with the same
                // code and row.
                if (!ringtoneAllowed) break;
                if (canWriteSettings()) {
                    requestWritePermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                break;
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    requestWritePermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                break;
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    requestWritePermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
                break;
            // Shares the selected row's description, not the playing track. A missing item or
            // playlist shows an error toast and sends nothing.
            case 4: // share the audio item (not the currently playing item)
                if (!shareAllowed) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String audioLink = buildNowPlayingText(track);
                        if (audioLink.length() == 0) {
                            audioLink = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                        }

                        // Initialize the intent.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, audioLink);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (null != intent) {
                    startActivity(intent);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14: {
                playTrack(index);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Deletes through the bound service, or through a DELETE intent to the cache service
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                            startService(delete);
                        }
                    }
                }
                break;
            // Download and play: a PendingIntent for the playback service carrying the row,
            // playlist id, manager prefix, optional title and a nested PendingIntent that loads
            // the playlist file lets the cache service start playback after the download without
            // this activity. RequestCodes.next supplies distinct request codes, so the system does
            // not return an existing PendingIntent with older extras.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
                        int actionId = RequestCodes.next();
                        Playlist aPlaylist = playlist;
                        String title = track.title;

                        Intent play = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (aPlaylist != null) {
                            play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        // Lets the service load the playlist file without this activity.
                        play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461575_PlaylistManager.getActionPrefix());
                        // An empty or null title is left out of the intent.
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461575_PlaylistManager.createLoadIntent(this, "Audio461575_playlist.json");
                        play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, actionId, play, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.url, false, true, pendingPlay);
                            } else {
                                // The cache service is missing - enqueue the request in a different way.
                                Intent download = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // The fallback intent carries the same URL, the auto-play flag and
                                // the PendingIntent that the bound call would receive.
                                download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                                download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(download);
                            }
                            getEventTag();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url);
                        } else {
                            // The cache service is missing - enqueue the request in a different way.
                            Intent download = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                            download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            case 16: {
                // Pause (16) and stop (17) are sent only when the row is the current item of the
                // playlist the service is playing.
                if (audioService == null || playlist == null) break;
                Playlist result = audioService.getPlaylist();
                if (playlist.isSamePlaylist(result) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17: {
                if (audioService == null || playlist == null) break;
                Playlist result = audioService.getPlaylist();
                if (playlist.isSamePlaylist(result) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 18: {
                if (audioService == null || playlist == null) break;
                Playlist result = audioService.getPlaylist();
                boolean changed = false;
                // For the current row of the active playlist, playback seeks to 0 and the saved
                // position is reset. For any other row only the saved position is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                if (playlist.isSamePlaylist(result) && playlist.isCurrentIndex(index)) {
                    // Seek to the beginning of the active track and reset its saved position.
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    // Reset only the saved position of a track that isn't playing.
                    cacheService.setProgress(playlist.getUrl(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(aMenuItem);
        }

        // Every group handled above reports the selection as consumed.
        return true;
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present; otherwise any phone type other than
        // NONE does.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // CASE: Phone or Wifi.
        if (manager == null) return true;
        return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtone(int index, int type) {
        // Requires mounted external storage and a valid row. A live stream cannot be used, and the
        // ringtone type also needs telephony. The item and the playlist folder go to
        // SetRingtoneService, which answers with the broadcasts SetRingtoneReceiver listens for.
        if (isExternalStorageMounted()) {
            // Determine which track to use.
            AudioItem item = (playlist != null && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (playlist != null && item != null) {
                // CASE: We have a track to save.
                if (item.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else if (playlist != null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types used here have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private String buildNowPlayingText(AudioItem track) {
        // The details in parentheses appear only when present, separated by commas: title "Song",
        // no album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable URL
        // follows after a space. Without a title the URL alone is used. The result is always
        // wrapped in the listening_to string, even when empty.
        String msg = "";
        if (track != null && (track.title != null && track.title.length() > 0)) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            msg = title;
            if (track.isUrlShareable()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += track.url;
            }
        } else if (track != null && (track.url != null && track.url.length() > 0)) {
            msg = track.url;
        }
        return (getString(R.string.listening_to, msg));
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Buttons
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        // Play sends the current row, or 0 without a playlist. Pause and stop go to the service.
        // Previous and next are sent to the service only while it plays this playlist; otherwise
        // the local index moves and the list is redrawn.
        if (view == null) { return; }
        final int id = view.getId();
        // The click hands the activity's playlist to the service before the play intent, so the
        // service plays what this screen shows.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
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
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, with a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    private void startRefreshSpinner() {
        // Expanding the refresh action view shows the spinner. Without the item, progressPending
        // makes onCreateOptionsMenu start it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start the spinner once the refresh item has been created.
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // progressPending is cleared even when the item does not exist, so a later menu creation
        // does not start a spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Track info
    ///////////////////////////////////////////////////////////////////////////////

    private void fetchTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // May be called from a metadata callback; the task and pending item are cleared at once,
        // and the dialog work is posted to the handler. A result identical to the shared empty
        // metadata instance counts as no metadata.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        // With a song title, the dialog title is the item title, two line
                        // separators, then the song title, for example "Radio", blank line,
                        // "Tune". The stream text lists online or offline status, listeners, peak,
                        // maximum and bitrate on separate lines.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections are hidden. The
                    // scroll offset is reset before the info dialog opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // Avoid fetching info again for the last URL that failed.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows the collected track info and 3 is the indeterminate progress
        // shown while fetching. Dialog 2's view is inflated once and kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState. Dismissing it either way clears
        // showingTrackInfo.
        Dialog d;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog, so the next showDialog(3) creates it again and onPrepareDialog
                        // starts a new fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // Runs each time a managed dialog is shown, including after recreation.
        super.onPrepareDialog(id, d);

        TextView tv;
        View hdr;
        View line;
        if (id == 2) {
            // Each section's heading, divider and text are shown only when its field is non-empty,
            // and hidden with GONE otherwise. An empty title falls back to the track_has_no_title
            // string.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                hdr = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout has been done.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would not have the full height yet.
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch. Live items with a URL not matching
            // lastBadHtml get a stream metadata task. Other live items go straight to
            // fetchTrackInfo with empty metadata. Non-live items use an asset or remote task whose
            // result is discarded in favour of empty metadata, so only the title and description
            // are shown.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.streamType.isLive()) {
                    if (isNewTrackInfoUrl(item.url)) {
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final ShoutcastMetadata result) {
                                fetchTrackInfo(item, result);
                            }

                            // Cancel removes the dialog only when a result object is passed, and
                            // always clears the task and pending item.
                            public final void cancel(final ShoutcastMetadata result) {
                                if (result != null) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                                currentTask = null;
                                pendingItem = null;
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    } else {
                        fetchTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public final void onMetadataLoaded(final ShoutcastMetadata result) {
                            fetchTrackInfo(item, ShoutcastMetadata.empty());
                        }

                        public final void cancel(final ShoutcastMetadata result) {
                            if (result != null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                            currentTask = null;
                            pendingItem = null;
                        }
                    };
                    // Asset URLs are resolved against the playlist folder: folder "tracks" and URL
                    // "a.mp3" open "tracks/a.mp3". A folder that is null or empty leaves the URL
                    // unchanged.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Activity receivers
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the user granted the setting, the
        // stored sound type and row continue to the storage permission step; otherwise the pair is
        // cleared.
        if (requestCode == 50) {
            // CASE: Returning from the Write Settings screen.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////////////////////////////////////
    private void requestWritePermission(final int requestCode, int index) {
        // The request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm) and is
        // passed to requestPermissions, so onRequestPermissionsResult can map it back. The row is
        // read from pendingTrackIndex there. With the permission already granted the sound is set
        // at once and the pair cleared.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog requests the permission on OK and clears the pair on
                // cancel, dismissal or any other button.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio461575.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission.  The result will be returned via callback
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result sets the sound. The pending pair is cleared afterwards in
        // every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(final int requestCode, int index) {
        // Stores the pair, then offers to open the system write-settings screen for this package;
        // the result returns to onActivityResult with code 50.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write Settings needs to be granted at runtime from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23 the manifest permission is enough, so the method returns true.
            return (Settings.System.canWrite(this));
        }
        // Permission is in manifest.
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Song Option Broadcast Receivers
    ///////////////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Playlist Manager Broadcast Receivers
    ///////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with the saved modes, sync
         * it with the service, refresh the adapter and indicators, and hand it back to the service
         * when that service had no playlist or the same one. LOADED also saves the file and
         * redraws playback; EXPANDED stops the spinner. NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bPlaying = false;
            if ("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the local playlist is replaced, so the comparison is against the
                // previous playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        bPlaying = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist aPlaylist = Audio461575_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylistFile();
                    // Copy back.
                    if (bPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The current track could have changed (shuffle being the most likely reason).
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();

            } else if ("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        bPlaying = true;
                    }
                }

                // expandPlaylist already asked the manager to save after expanding, so this branch
                // does not save.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist aPlaylist = Audio461575_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Copy back.
                    if (bPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();

            } else if ("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name. Only an
                // expansion error stops the spinner.
                String jStatus = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (jStatus != null) {
                    PlaylistStatus lastOp = PlaylistStatus.valueOf(jStatus);
                    switch (lastOp) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Moves the current track of the service's playlist over to a reloaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newer) {
        // The receiver has already set playlist to newer, so when the service holds that same
        // object the index is left as is and only the playback state is copied. A service playlist
        // with another identity causes an early return, leaving the service untouched.
        if (audioService != null && newer != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newer)) {
                        return;
                    }
                    // The service's own index is trusted only when newer's item at that index is
                    // the track the service is actually on. Otherwise the track is looked up in
                    // newer, first as an item and then by its URL. With no current item the index
                    // becomes -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSameTrack(newer.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newer.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newer.indexOfUrl(current.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Example: the service was on row 4 playing track T. If newer's row 4 is T,
                    // the index stays 4; otherwise T is looked up, say at row 7 by item or by URL.
                    // An invalid result such as -1 leaves newer's index unchanged.
                    if (newer.isValidIndex(newIndex)) {
                        newer.setCurrentIndex(newIndex);
                    }
                }
                newer.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so newer is handed over either way.
            audioService.setPlaylist(newer);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file in the
        // service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only LOADED starts a reconciliation, and only when none is running. Every received
            // broadcast redraws the list, so download progress and deletions appear at once.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheStateTask();
                cacheTask.activity = Audio461575.this;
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
     * Updates the transport bar from playback service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, or when either
            // side is missing.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is null or names no constant.
                AudioService.PlaybackState pService = AudioService.PlaybackState.valueOf(sState);
                switch (pService) {
                    // Preparing shows the now-playing text and the pause button, and resets
                    // position and time. Playing redraws from the service. Stopped resets the bar
                    // and blanks a title other than no_track. Paused shows play and starts
                    // blinking. The list is redrawn after every state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }


            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead of replaced.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);

            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line.
                String err = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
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

    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio461575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache state of every playlist item up to date.
            Playlist showing = activity.playlist;
            // Reconciles each row's cache record with the files on disk and the playback service,
            // returning true when anything changed. A downloaded flag without a kept file is
            // cleared. A DOWNLOADED state gets its flag set if the file exists and caching is
            // enabled, otherwise reverts to NONE. Queued rows start downloading when auto-download
            // is on. Playing or streaming marks move to STOPPED on rows that are not current.
            boolean result = false;
            if (showing != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // An empty item is used when the service plays another playlist, so no row
                    // matches as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem row = activity.playlist.getItem(i);
                        if (row == null) continue;
                        String url = row.url;
                        boolean currentItem = row.isSameTrack(current);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.downloaded) {
                                if (!(keepFiles && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setDownloadedFlag(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setDownloadedFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (row.isDownloadable() && !row.streamType.isLive()) {
                                    activity.cacheService.download(row.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current row of the active playlist is marked STREAMING, PLAYING or
                        // PAUSED from the service. If the service is none of these, continue skips
                        // the change flag.
                        if (samePlaylist && currentItem) {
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
                        }
                    }
                } else {
                    // Without a playback service only the download flags and DOWNLOADED states are
                    // reconciled; playback marks are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem row = activity.playlist.getItem(i);
                        if (row == null) continue;
                        String url = row.url;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.downloaded) {
                                if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloadedFlag(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setDownloadedFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (result);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playback
    ///////////////////////////////////////////////////////////////////////////
    private void refreshPlaybackUi() {
        // Looks the seek bar up on every call, since onStop drops it, and returns early without
        // one. When the service plays this playlist, the bar is enabled, its maximum set to the
        // duration, the title filled if missing, and -1 positions or durations shown as 0:00.
        // While playing, progressRunnable is scheduled for 1000 ms later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int n = audioService.getCurrentPosition();
                if (n != -1) {
                    seekBar.setProgress(n);
                    setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                n = audioService.getDuration();
                if (n != -1) {
                    setTotalTimeText(TimeFormatter.format(n));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is active; the time text
                    // follows the drag in either case while the service exists.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(pos);
                            }
                            // Show the position the user is seeking to.
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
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
            // Disable the seek bar and show the stopping state in the UI.
            seekBar.setEnabled(false);
            // Not active: the bar is disabled and reset, play is shown, both times read 0:00, the
            // title shows no_track, blinking stops and the list is redrawn.
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter pa = recyclerView.getAdapter();
            if (pa != null) {
                pa.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
        // expansion.
        Intent load = new Intent("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.action.LOAD", null, this, Audio461575_PlaylistManager.class);
        String fileName = "Audio461575_playlist.json";
        load.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", fileName);
        load.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    private void savePlaylistFile() {
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Intent save = new Intent("com.mivorio.dev704580.app868486.Audio461575.PlaylistManager.action.SAVE", null, this, Audio461575_PlaylistManager.class);
        String fileName = "Audio461575_playlist.json";
        save.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", fileName);
        // The playlist to save is handed over through the manager.
        Audio461575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates the bar once per run and reposts itself every 1000 ms only while the service
            // reports playing, so the loop ends on its own after pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int n = audioService.getCurrentPosition();
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        seekBar.setProgress(n);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playback is on and the service is playing this playlist;
        // otherwise play is shown. Buttons are looked up lazily if still null.
        boolean active = playing;
        if (active) {
            active = isCurrentPlaylistActive();
        }
        // Change play to pause (or vice-versa).
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and uses the accent. SEQUENTIAL and any other mode
        // show the plain shuffle icon with the muted tint.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Not shuffle.
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
        // accent. OFF and any other mode show the plain icon in the muted tint.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Not repeat.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0) {
            // Reuse a single toast so rapid updates replace the previous text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Progress area
    ///////////////////////////////////////////////////////////////////////////////
    private void setTotalTimeText(String s) {
        // The view is looked up lazily; without it the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String txt) {
        // The text is stored before the view lookup, so statusText stays current even without a
        // title view.
        statusText = txt;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(txt);
        }
    }

    private void stopBlink() {
        // Does nothing until the time view has been looked up. Otherwise it stops the timer and
        // forces the text visible, so a blink does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
