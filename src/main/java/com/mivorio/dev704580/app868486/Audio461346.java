/*
 * Shows an audio playlist in a RecyclerView with a playback bar, drives playback through a bound
 * AudioService and handles track downloads through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays in onCreate or, when expandable, requested from
 * Audio461346_PlaylistManager. That manager hands results back through its static current playlist
 * plus a local broadcast, which PlaylistManagerReceiver turns into adapter and service updates.
 * onStart binds both services and registers the local receivers, onStop saves the playlist and
 * undoes all of it, and the service connection callback reconciles this screen's playlist with the
 * one the service already holds. Context menu actions that set system sounds pass through a
 * write-settings screen and a storage permission prompt, keeping the pending action in
 * pendingRequestCode and pendingRequestTrack across both steps.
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
 * PlaylistAdapter is constructed with this activity as both its click listener and its
 * context-menu listener. A row tap therefore arrives at onItemClick and a long press at
 * onCreateItemContextMenu, whose entries carry the row position as their item id.
 */
public class Audio461346 extends MivorioActivity implements View.OnClickListener, com.mivorio.dev704580.app868486.PlaylistAdapter.ItemClickListener, com.mivorio.dev704580.app868486.PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the three system-sound actions. Each is stored in pendingRequestCode,
     * passed to requestPermissions and matched again in onRequestPermissionsResult. The
     * write-settings code is used only with startActivityForResult and is matched in
     * onActivityResult.
     */
    final static int REQUEST_CODE_SET_RINGTONE = 1;
    final static int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    final static int REQUEST_CODE_SET_ALARM_SOUND = 3;
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;

    private static com.mivorio.dev704580.app868486.MivorioActivity.ParentChecker reachabilityHelper = new com.mivorio.dev704580.app868486.MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio461346_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so the base class's handling does not run
     * when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * A saved color of -1 means none was chosen, so the playback bar keeps its layout background.
     * The text color always goes to applyColorTheme, where -1 again means falling back to the
     * toolbar theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int savedColor, int toolbarTextColor) {
        if (savedColor != -1) {
            toolbarColor = savedColor;
            LinearLayout playbackBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackBar != null) {
                playbackBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(toolbarTextColor);
    }

    /**
     * Holds -1 until onCreate asks AppUtils for the accent color; the value is then passed to
     * AppUtils.getAppName whenever a share text has nothing else to say.
     */
    int appAccentColor = -1;

    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo writes them, onSaveInstanceState saves them
     * and onCreate restores them, so the dialog shows the same text after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it; both are null when no fetch
     * runs. A non-null pendingItem is saved as a parcel, so a recreated activity knows a fetch was
     * in progress.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Compared against a stream URL by hasNewMetadata, and a live stream's metadata is fetched
     * only when they differ. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is produced by the playlist manager service instead of being built
     * directly from the resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, track 0 plays once the service connects or the adapter is refreshed, and each of
     * those paths clears the flag after one try.
     */
    private boolean playFirstOnConnect;
    /**
     * Set while the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfig;
    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * starts the progress later. It is saved in the instance state, so the spinner also reappears
     * after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item. When it is false, onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The context menu action and track waiting for a permission, or -1 for none. They outlive the
     * permission dialog and the write-settings screen, so the action can still run when the user
     * comes back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new message replaces the text of the toast already shown instead of queuing
     * a second toast.
     */
    private Toast toast = null;
    /**
     * Tints for the playback controls, replaced by applyColorTheme. accentColor is used for the
     * primary controls and active modes, secondaryColor for inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each local receiver is created and registered in onStart, then unregistered and set to null
     * in onStop, so a null field means that receiver is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private MetadataLoader cacheHandle;
    /**
     * Background sync of cache records. At most one runs at a time, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After a stop and
     * restart it therefore still refers to the service from the previous binding until the new
     * connection replaces it.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called, and serviceBound is set once the
     * connection arrives. onStart binds only when both are false, so it does not bind twice while
     * a connection is pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Switches for the per-track context menu entries; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the time blink: true means the next tick shows the view, false means it hides it.
     */
    private boolean textBlinkOn = false;
    /**
     * Created on the thread that builds the activity. Metadata callbacks post their dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * The refresh item from the options menu, or null before the menu is created or after the item
     * was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh launch, so a recreated activity does not start the track again, and it is cleared
     * after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handler for service connect/disconnect.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference may yield null. The steps below check audioService
            // before using it, and updatePlaybackUi falls back to the idle display.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // If we're resuming and the current playlist is paused, stop the blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
            }

            // Copy our playlist to the service, or take over the service's copy if it is the same playlist.
            if (playlist != null && audioService != null) {
                // A service holding a different, non-empty playlist falls through both branches
                // and keeps it, so returning to this screen does not interrupt that playlist.
                // Adopting the service's object means the activity and service share one current
                // index and playback state.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // A track from the launching intent takes priority over playFirstOnConnect. Both
                // flags are cleared so that a later reconnect does not start playback again, and
                // playback starts only if the activity already has a playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Runs after the playlist is settled, so the indicators show the saved modes, or the
            // adopted playlist's modes when preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file before passing the activity-named file to mergeAndDeleteCache.
     * Both calls happen on every connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio461346_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Timer for blinking current time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips textBlinkOn, so the view alternates between visible and
                // invisible at the timer's rate. A tick that arrives before currentTimeView is
                // looked up does nothing and leaves the phase unchanged.
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Runnable for reading progress from service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, so a post that arrives after the screen stopped ends
            // the repeat chain here.
            if (audioService == null || seekBar == null) {
                return;
            }

            // Get seek position and update seek bar and current time.
            int position = audioService.getCurrentPosition();
            // A position of -1 means the player has none yet. The seek bar clamps -1 to its
            // minimum of 0, and the time text shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Keep posting this runnable every second while the player is playing.
            if (audioService.isPlaying()) {
                // The runnable is rescheduled only while playing, so a pause ends the chain. The
                // Playing broadcast calls updatePlaybackUi, which posts it again.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461346_activity_title);

        // The playback bar is a ViewStub, and it must be inflated before the buttons, seek bar and
        // text views inside it can be found. With the inflated id set to NO_ID, the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled only while still null. updatePlayPauseButtons uses the same
        // lazy lookup, so either path may set them first.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler: it is used without a null check here and in the
        // adapter helpers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True if track info is being shown or fetched.
        boolean trackInfoActive;
        // The track info strings, the dialog flags and the progress flags come back from the
        // bundle. The dialog itself is shown again by the activity's managed dialog handling.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted. When the progress dialog is shown
            // again, onPrepareDialog starts the fetch once more.
            if (pendingItem != null) {
                trackInfoActive = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461346_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back as well as the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch; after recreation the bundle state applies
        // instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the playlist manager is already loading or expanding, this activity waits for that
        // manager's broadcast instead of starting another request.
        if (!Audio461346_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is not built here. The manager loads the saved copy, and the
            // receiver fills the list when PLAYLIST_LOADED arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461346_track_types, R.array.Audio461346_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item, which re-runs the expansion. The
                // max age passed next is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while track
                // info is shown or being fetched.
                needRefreshAction = true;
                // Only reload a day-old playlist if no track info is showing.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter can be filled at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461346/playlist_41";
                expander = expander.fromResources(this, R.array.Audio461346_track_files, R.array.Audio461346_track_titles, R.array.Audio461346_track_descriptions, R.array.Audio461346_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                // Modes come from preferences first, so a rebuilt playlist keeps the user's
                // shuffle and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // Need to set the class name to ensure stub playlists show up for the correct activity.
                expander.playlistId = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The playlist manager is already managing this playlist.
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability here; a recreated activity has
                // already restored both flags from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461346_track_types, R.array.Audio461346_track_files);
            }
            // While the manager is expanding, the spinner is requested now. The PLAYLIST_EXPANDED
            // broadcast or an expansion error stops it.
            if (Audio461346_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme. onToolbarSwatchReady calls this method
        // again with its text color.
        applyColorTheme(-1);
    }

	/**
	 * Colors the playback controls. An argument of -1 asks for the toolbar theme's control color,
	 * and if that theme attribute is missing the previous accentColor stays. The secondary color
	 * is a muted form of the accent from the same theme, or the accent itself when the attribute
	 * is missing. Primary buttons and texts get the accent and the shuffle and repeat indicators
	 * get the secondary color, until the indicator updates retint them by mode.
	 */
	private void applyColorTheme(int accentColor) {
	    if (accentColor == -1) {
            int toolbarAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarAttr));
            }
        }
        else {
            this.accentColor = accentColor;
        }

        secondaryColor = this.accentColor;
        int secondaryAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(secondaryAttr != 0){
            this.secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, secondaryAttr), this.accentColor);
        }

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(this.accentColor);
    }
	}

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed, and the connection callback then
            // reconciles the playlists. Player type 0 is the value every play intent in this class
            // sends.
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // sets its field to null, which keeps start and stop paired.
        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts make the list redraw its rows; a LOADED broadcast also starts a
            // CacheSyncTask.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null)
        {
        	// Playback broadcasts drive the seek bar, time texts, title and buttons through
        	// AudioServiceReceiver.
        	IntentFilter audioServiceIntents = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
        	audioServiceIntents.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	audioServiceIntents.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
        	audioServiceIntents.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
        	audioServiceIntents.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
        	audioServiceIntents.addCategory(Intent.CATEGORY_DEFAULT);

        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntents);
	        }
        }

        if (setRingtoneReceiver == null)
        {
        	// Results of SetRingtoneService, which setSystemSound starts.
        	IntentFilter setRingtoneIntents = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
        	setRingtoneIntents.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
        	setRingtoneIntents.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntents);
        	}
        }

    	if (playlistManagerReceiver == null)
    	{
    		// Results of the playlist manager's load, save and expand requests, handled by
    		// PlaylistManagerReceiver.
    		IntentFilter playlistReceiverIntents = new IntentFilter("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistReceiverIntents.addAction("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistReceiverIntents.addAction("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistReceiverIntents.addAction("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistReceiverIntents.addAction("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.ERROR");
        	playlistReceiverIntents.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistReceiverIntents);
	    	}
	    }

        // Drawn before the connection arrives. With no service, or a service on another playlist,
        // this shows the idle state, and onServiceConnected redraws it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();

        // If we're expandable, continue expanding and/or reload an old playlist.
        if (playlistExpandable) {

            AdManager.onRestart();

            // EXPANDED makes the activity expand again and skip the load. SAVED reloads the stored
            // playlist with a max age of 86,400,000 ms. Any other status leaves the playlist as it
            // is.
            PlaylistStatus status = Audio461346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onPause() {
        // Runs on every pause, so restoreListPosition, called from refreshPlaylistAdapter, finds
        // the row from the last pause.
        super.onPause();

        // Save list index.
        saveListPosition();

        // Clear retained flag.
        retainedForConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onStop()
	{
        // Undoes what onStart did: saves an expandable playlist, cancels the cache sync, unbinds
        // both services and unregisters all four receivers. The save is skipped while the manager
        // is already saving or expanding, so this path does not add a second request.
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable && !Audio461346_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true lets a running sync stop between tracks, because its loops check
        // isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a connection that is still pending, which would otherwise arrive
        // after the screen stopped.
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

    	if (audioServiceReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

        //ringtone receiver
    	if (setRingtoneReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}

    	//playlist manager receiver
    	if (playlistManagerReceiver != null) {
    		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}

        // Release resources
        trackTitleView = null;
        // With these fields null, the next setTrackTitle and updatePlaybackUi look the views up
        // again, and a pending progress update ends.
        seekBar = null;

        // Stop the refresh progress animation
        stopRefreshAction();
    }

    @Override
    public void onDestroy() {

        // Clear pending task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The blink timer is stopped here because its runnable writes to currentTimeView.
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-flight fetch is saved as its item. onCreate then marks track info as active and
        // passes a max age of 0 instead of the day-long one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save stuff relating to track info dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is absent, and onCreate restores 0.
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

        // Save other misc stuff.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. A stub playlist with this
     * activity's modes and class name is stored as the manager's current playlist first. The
     * EXPAND intent then passes the four resource array ids and asks for the result to be saved
     * under Audio461346_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
     * either one stops the spinner shown here when it reports an expansion.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio461346_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461346/playlist_41";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Need to set the class name to ensure stub playlists show up for the correct activity.
        expander.playlistId = this.getClass().getName();

        // Set before startService, so the stub is in place by the time the request goes out.
        Audio461346_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461346_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461346_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461346_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461346_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461346_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Starts the refresh progress at once when the menu item exists, by expanding its action view.
     * Otherwise it records the request so that onCreateOptionsMenu starts the progress.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu is not ready yet, so start the progress once it is.
        startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh item's action view and drops any deferred start, so a menu created
     * later shows no progress.
     */
    private void stopRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist into the list, then tries any pending auto-play. The first call
     * creates a PlaylistAdapter with this activity as both listeners and the activity's row
     * layout. Later calls only swap the playlist, so the view holders stay in place.
     */
    private void refreshPlaylistAdapter() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461346));
        } else {
            // Just replace the adapter's playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position from preferences before starting auto-play.
        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; otherwise the flags stay set
        // for onServiceConnected to use.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts only when the service is stopped, or
            // paused on another playlist. For example, a service paused on this same playlist
            // stays paused, and a service that is playing anything is not interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }

            // Clear flag so we don't keep trying to play it.
            autoPlayTrack = -1;
        }
        else {

            if (!playFirstOnConnect) {
                return;
            }

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }

        playFirstOnConnect = false;
    }

    @Override
    public final void onItemClick(int position) {

        // RecyclerView reports NO_POSITION as -1, for instance for a row being removed, so
        // negative positions are ignored.
        if (position < 0) {
            return;
        }

    	// Play the selected track. This will start the service.
    	playTrack(position);

    	getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track at the given index and starts the service playing it.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            // The activity playlist's index moves even when no service is connected and nothing
            // starts playing.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before the adapter exists.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // This activity's playlist replaces whatever the service held, and the track index
            // travels in the intent. Using startService keeps the service running independently of
            // this binding.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);

            // With the view field cleared, the next setTrackTitle looks the view up again, and
            // updatePlaybackUi refreshes the title from the service.
            trackTitleView = null;

            // If the binding is gone, it is rebuilt with the same intent, and the UI is redrawn
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The modes live in this named file, while the list position lives in getPreferences, which
     * belongs to this activity class alone.
     */
    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, retints the indicator and stores the
     * mode by name with commit, which writes synchronously. Menu choices pass a null message, so
     * only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
	    // Set repeat mode on service and playlist.
	    if (audioService != null)
	    {
			audioService.setRepeatMode(mode);
		}

	    if (playlist != null)
	    {
	    	playlist.repeatMode = mode;
	    }

		// Update indicator and show toast.
		updateRepeatIndicator(mode);

	    SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
	    		edit.putString("REPEAT_MODE", mode.name());
	    		edit.commit();
			}
		}

		if (message != null
	    	&&  message.length() > 0)
	    {
			showToast(message);
	    }
	}

	/**
	 * Sets the mode on the activity's playlist and, when the service holds one, on the service's
	 * playlist too. The service's copy is shuffled only if it is not identical to this activity's
	 * playlist, so a shared playlist is not shuffled twice. Choosing SEQUENTIAL only changes the
	 * mode; no reordering is requested here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

	    Playlist p;
	    if (audioService != null) {
            p = audioService.getPlaylist();
        }
	    else {
            p = null;
        }

	    if (p != null) {
            p.shuffleMode = mode;
            // With no activity playlist, the service's copy is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.isIdenticalTo(playlist) : true)) {
                p.shuffle();
            }
        }

		// Update indicator and show toast.
		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
	    		edit.putString("PLAYLIST_MODE", mode.name());
	    		edit.commit();
			}
		}

		if (message != null
	    	&&  message.length() > 0)
	    {
			showToast(message);
	    }
	}

	/**
	 * Saved preferences take priority. readSavedRepeatMode already falls back to OFF itself, so
	 * the playlist and the service are consulted only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = readSavedRepeatMode();
		if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
		return result;
	}

	/**
	 * Uses the same order as getRepeatMode: preference first, with SEQUENTIAL as the stored
	 * default, then the playlist, then the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = readSavedShuffleMode();
		if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return result;
	}

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
        	String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
        	String shuffleName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return mode;
    }

    private void restoreListPosition() {
    	// getPreferences returns the activity's private file. With nothing saved, the list starts
    	// at row 0.
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	if (preferences != null) {
            int trackIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
    	}
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // The first fully visible row is saved. NO_POSITION, for an empty list or when no row
            // is fully visible, is stored as 0.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        // The playlist's playback state is stored by enum name next to its current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
    	}
    }

    /**
     * Inflates the options menu and adjusts it. When sharing is enabled, the share item is pinned
     * to the toolbar with its icon. The refresh item is kept only when needRefreshAction is set,
     * and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        // Set the refresh button's visibility and the refreshMenuItem object.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The deferred request from showRefreshAction is carried out now that refreshMenuItem
            // is set.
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
	 * Runs each time the menu opens, so the checked submenu entries follow the current modes even
	 * after the indicator buttons changed them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the appropriate option in the Shuffle submenu.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// SHUFFLE maps to the on entry and SEQUENTIAL to the off entry; any other mode
				// keeps the on entry.
				int id = R.id.shuffle_mode_on;
				switch (mode) {
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;
				}
				MenuItem selected = shuffleSubMenu.findItem(id);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}

		// Select the appropriate option in the Repeat submenu.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any mode not listed below check the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selected = repeatSubMenu.findItem(id);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Handles the toolbar actions. The shuffle entries leave result false, so they also reach the
     * base implementation. The repeat entries do nothing without a playlist, and then they also
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:

       			// This entry looks up no track; it always shows the same toast.
       			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;

	      	case R.id.refresh:

        		// The list position is saved before expanding, so the refreshed list can return to
        		// it.
        		saveListPosition();

                // Re-trigger a playlist load.
        		expandPlaylist();

           		getEventKey();
		    	getActivityTitleForAnalytics();

                result = true;

                break;

	      	case R.id.share:
	      		{

                    // The share text comes from the service when it has a track loaded, even if
                    // that track belongs to another playlist. Otherwise it comes from the activity
                    // playlist's current item, and if both give nothing, from the app name. For
                    // example, a loaded track titled Song with a shareable URL gives the
                    // listening_to text for Song, then a space and the URL.
                    String text = "";
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }

                        // If the current item is remote, add its URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUrlShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

		      		if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                    }

			      	Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    	sendIntent.setType("text/plain");
			    	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			    	startActivity(sendIntent);

                    result = true;

                    break;
	      		}

	      	case R.id.stop:

                // Stopping goes through startService with the service's own stop action.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;

                break;

	      	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	      		break;

	      	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	      		break;

	      	case R.id.repeat_mode_all:

                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;

                break;

	      	case R.id.repeat_mode_single:

                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;

                break;

	      	case R.id.repeat_mode_off:

                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;

                break;

        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and holds the same playlist as this activity. The
     * receivers and buttons use it to ignore playback of another playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id and a
     * group id as the action, which onContextItemSelected reads back. Track info is offered only
     * for an existing item, the ringtone entry only on a device with phone service, and the cache
     * entries only for downloadable, non-live items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {

            menu.setHeaderTitle(item.title);
            menu.add(/*CONTEXT_MENU_TRACK_INFO_GROUP_ID*/6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(/*CONTEXT_MENU_RINGTONE_GROUP_ID*/1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(/*CONTEXT_MENU_NOTIFICATION_GROUP_ID*/2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(/*CONTEXT_MENU_ALARM_GROUP_ID*/3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(/*CONTEXT_MENU_SHARE_GROUP_ID*/4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // A cached item gets delete, and an item that is queued or downloading gets cancel.
            // Any other state gets both download-and-play and plain download. Without the cache
            // service the state counts as NONE, so the two download entries appear.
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
     * Reads the group id chosen in onCreateItemContextMenu, with the item id giving the row
     * position. Item id -1 and unknown groups go to the base class. Every handled group returns
     * true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is remembered and the progress dialog shown. onPrepareDialog for
        // dialog 3 then starts the fetch.
        if (groupId == 6) { // Track info group.

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Each sound group first needs the write-settings permission. Without it, the system
            // screen is opened and the action resumes in onActivityResult.
            case 1: // Ringtone group.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForAction(REQUEST_CODE_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;

            case 2: // Notification sound group.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForAction(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3: // Alarm sound group.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForAction(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4: // Share group.
                if (shareMenuEnabled) {
                    // The chosen row is shared, not the playing track. A missing playlist or item
                    // shows an error toast, and nothing is sent.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11: // Download and play group.
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(position);

                    if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.streamType.isLive()) {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct. PendingIntents that differ only in their extras
                        // would otherwise match as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = queuedItem.title;

                        // Intent that plays the track once it has been downloaded.
                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent also carries the manager's action prefix and a nested
                        // PendingIntent that loads the saved playlist file.
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461346_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461346_PlaylistManager.createLoadIntent(this, "Audio461346_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download together with the play
                            // intent. Without it, a DOWNLOAD intent carrying the AUTOPLAY extras
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(queuedItem.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", queuedItem.url);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Cache group.
                if (playlist != null) {
                    AudioItem fileTrackItem = playlist.getItem(position);

                    if (fileTrackItem != null && fileTrackItem.isDownloadable() && !fileTrackItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            // Works like download-and-play without the play intent; the fallback
                            // intent sets AUTOPLAY to false.
                            audioCacheService.download(fileTrackItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", fileTrackItem.url);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel cache download group.

                // Cancelling needs the bound service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }

                break;

            case 14: // Play group.

                playTrack(position);

           		getEventKey();
            	getActivityTitleForAnalytics();

                break;

            case 15: // Play group.

                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();

                break;

            case 16: // Seek group (pause).

                // Pause and stop act only when the row is the service's current track on this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17: // Seek group (stop).

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18: // Seek group (start over).

                if (audioService != null && this.playlist != null) {

                    // For the current track, start over seeks to 0 and also clears the cached
                    // progress. For any other row only the cached progress is reset, which needs
                    // the cache service. Rows are redrawn only when one of these happened.
                    boolean startOverOnly = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        startOverOnly = true;
                    }
                    else if (audioCacheService != null) {
                        // Reset the saved position for a cached track.
                        audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        startOverOnly = true;
                    }

                    if (startOverOnly) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletion uses the bound service, or a DELETE intent when the service is not
            // connected.
            case 19: // Delete cached file group.

                if (playlist != null) {
                    AudioItem cachedFileTrackItem = playlist.getItem(position);

                    if (cachedFileTrackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cachedFileTrackItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cachedFileTrackItem.url);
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
     * Runs a sound action once storage permission is present. The request is recorded first
     * because the permission prompt returns asynchronously, and onRequestPermissionsResult reads
     * pendingRequestTrack. When a rationale is due, a dialog explains the request and asks again
     * only on OK; otherwise the system prompt appears directly.
     */
    private void requestPermissionForAction(int code, int position) {

        // Save context menu action request info in case user needs to approve permission.
        pendingRequestCode = code;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from pendingRequestCode, which still holds the
                                // action recorded above.
                                ActivityCompat.requestPermissions(Audio461346.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        // Permission is already granted so perform the action.
        switch (code) {
            // With permission already granted, the action runs at once and the pending values are
            // cleared.
            case REQUEST_CODE_SET_RINGTONE:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs the recorded sound action when the first result is a grant. An empty grantResults, as
     * on an interrupted request, does nothing. The pending values are reset on every path,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_SET_RINGTONE:

                // Execute the saved request if permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:

                // Execute the saved request if permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:

                // Execute the saved request if permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset saved values.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;

    }

    /**
     * Records the action, then asks the user to open the system write-settings screen for this
     * package. The result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel
     * and back both clear the pending action.
     */
    private void requestWriteSettings(int code, int position) {
        pendingRequestCode = code;
        pendingRequestTrack = position;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Return true if the settings can be written; before API 23 this is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the track info fields from the item and the fetched stream metadata, then shows dialog
     * 2. The pending fetch is cleared at once so that onSaveInstanceState stops saving it. The
     * dialog work is posted to handler so it runs on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
                    // ShoutcastMetadata.empty() is compared by reference, so only a fetched result
                    // fills the stream section. When there is a song title, the title becomes the
                    // item title, two line separators and the song; for example, item Radio and
                    // song Tune give Radio, a blank line, then Tune.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status, current listeners, peak, maximum and bitrate each take one line.
                        // Any nonzero status value reads as online.
                        trackInfoShoutcast = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2 /*TRACK_INFO_DIALOG_ID*/);

                    hasNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewMetadata(String newTitle) {
        return newTitle != null && !newTitle.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, and 3 is the indeterminate progress
     * dialog shown while a fetch runs. The inflated info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear showingTrackInfo, so a saved state no
                            // longer reopens the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and removes the dialog. The next
                        // showDialog(3) then builds a new dialog and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true /*mayInterruptIfRunning*/);
                            pendingTask = null;
                            pendingItem = null;
                            Audio461346.this.removeDialog(3);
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
     * Runs before each showing of a managed dialog. For dialog 2 it fills the view from the saved
     * fields. For dialog 3 it starts the fetch for pendingItem, so showing the progress dialog is
     * what starts the network or asset read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2 /*TRACK_INFO_DIALOG_ID*/) {

            // Without the shown flag or an inflated view, there is nothing to fill.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

                TextView tv;
                View v;
                View v2;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each have a heading, a divider line
                // and a text. All three are shown when the value is non-empty and hidden
                // otherwise.
                v = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; before layout
                            // the ScrollView would clamp the offset to its old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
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

        else if (id == 3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/) {

            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream gets Shoutcast metadata from its URL, but only when hasNewMetadata
                // allows it. Otherwise the dialog opens at once with empty stream info.
                if (item.streamType.isLive()) {

                    boolean reloaded = false;
                    if (hasNewMetadata(item.url)) {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata result) {
                                // A failed fetch is shown as empty stream info.
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        reloaded = true;
                    }

                    if (reloaded == false) {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                	// For files, asset or remote, the listener passes empty stream info whatever
                	// the task returns, so the dialog shows only the title and description.
                	MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata result) {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.url;
                            String audioPath = playlist != null ? playlist.folder : null;
                            boolean isAudioPathSpecified = audioPath != null && !"".equals(audioPath);
                            // With folder "audio" and uri "a.mp3" the asset path is
                            // "audio/a.mp3". A null or empty folder uses "a.mp3" as is.
                            String audioFilePath = isAudioPathSpecified ? audioPath + "/" + uri : uri;
                            // openFd throws IOException for a missing asset or a compressed one.
                            // The catch then ends the fetch and removes the progress dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilePath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no pending item, for example after a cancelled fetch, only the progress
                // dialog is removed. Posting defers the removal until this prepare call has
                // returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
    	}
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the recorded action
     * continues to the storage permission step; otherwise the action is dropped. Other request
     * codes only reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS:

                if (canWriteSettings()) {

                    // Perform the pending request, if there is one. This will check for storage permission if needed.
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                        requestPermissionForAction(pendingRequestCode, pendingRequestTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the request, then hands the item, the playlist folder and the sound type to
     * SetRingtoneService; each failed check shows its own toast. The checks run in order: mounted
     * storage, a playlist, a valid index, a non-live item, and phone service for ringtones.
     */
    private void setSystemSound(int position, int type) {
        boolean externalStorageOK = isStorageMounted();
        if (externalStorageOK) {

            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types passed by setSystemSound have names; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * Applies the playlist manager's results. LOADED and EXPANDED both read the manager's current
     * playlist, keep this screen's repeat and shuffle modes, push the playlist to the service and
     * refresh the list. NOT_LOADED starts an expansion instead. Only ERROR broadcasts reach the
     * status switch, where an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it was playing ours (or nothing).
                boolean updateService = true;
                // Decided before playlist is replaced, so the comparison is made against the
                // playlist this screen showed until now. A service with no playlist also counts as
                // updatable.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is swapped, because getRepeatMode and
                // getShuffleMode can fall back to the old playlist's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio461346_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                }
                return;
            }
            // Nothing usable was loaded, so the playlist is rebuilt from the resources.
            if ("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio461346_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAction();
                return;
            }
            if (!"com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync starts only when none exists or the last one has finished, so repeated LOADED
            // broadcasts do not run two syncs at once. Every broadcast redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio461346.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Mirrors the service's playback on the playback bar, but only for broadcasts that arrive
     * while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore notifications for other playlists.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // A missing STATE extra passes null to valueOf, which throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button, resets the progress and blinks the time.
                    // Stopped also resets and blinks, and blanks the title unless it already reads
                    // no_track. Playing redraws everything, which also restarts the progress
                    // updater. Paused holds the time steady.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0, and the same value drives both the seek bar
                // and the time text.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    // Update seek bar and current time.
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title blank while stopped.
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR carries a message to show; TRACK_CHANGED needs no action here.
            if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    /**
     * Reconciles cache records with the files on disk and with what the service is playing, off
     * the main thread. doInBackground reads the activity's fields directly and returns whether any
     * record changed, and onPostExecute redraws the rows only in that case. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the receiver before execute; every read and write of the task goes through it.
         */
        Audio461346 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the current item is the empty item. No row then matches
                    // it, so every record still marked playing or streaming is stopped.
                    AudioItem currentServiceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        boolean active = item.isSameTrack(currentServiceItem);

                        // A record flagged downloaded whose file is missing on disk loses the
                        // flag. A record in the DOWNLOADED state without the flag gets the flag
                        // back if the file exists, or drops to NONE if it does not.
                        if (activity.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Reset cache if file was deleted.
                            if (cacheItem.downloaded) {
                                // With autoCache off, fileExists is always false. Every record
                                // marked downloaded is then reset, even if the file is still on
                                // disk.
                                boolean fileExists = autoCache && cacheFileExists(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                    refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = autoCache && cacheFileExists(activity, cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a queued downloadable non-live item is
                            // started. Otherwise, a record still marked playing or streaming for a
                            // row that is not the active track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !active)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshNeeded = true;
                            }
                        }

                        // The active row's record follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other service state leaves the record
                        // as it is and reports no change for that row.
                        if (playingPlaylist && active) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            refreshNeeded = true;
                        }
                    }
                }
                else {

                    // Without a service, only the disk checks run and no playback state is
                    // touched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        if (activity.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Reset cache if file was deleted.
                            if (cacheItem.downloaded) {
                                // A file that is still present needs no change; a missing one
                                // clears the flag.
                                boolean fileExists = autoCache && cacheFileExists(activity, cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloadedFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = autoCache && cacheFileExists(activity, cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshNeeded = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Object object) {

            Boolean refreshNeeded = (Boolean)object;

            // Nothing is redrawn after cancellation, when no record changed, or when the list is
            // gone.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Redraws the playback bar from the service. The seek bar is looked up on every call because
     * onStop drops it. When the service plays this playlist, the bar gets the track's duration as
     * its maximum, the current position, the total time and a seek listener. Otherwise everything
     * goes back to the idle state with the no_track title.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when it was reset or still shows the
                // placeholder, so a text from a NOW_PLAYING broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means the player has no position yet.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                // A duration of -1 also means unknown and shows 0:00.
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                }
                else {
                    setTotalTime("0:00");
                }

                // Kick off progress refresh.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist. setProgress calls from code
                    // arrive with fromUser false and change nothing here.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });

            // The buttons follow the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Service not playing our playlist so clear track title, progress and buttons.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ask the playlist manager to load the persisted playlist if it is not older than the given age.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.action.LOAD", null, this, Audio461346_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461346_playlist.json");
        // The receiver handles the answer: PLAYLIST_LOADED fills the list, and PLAYLIST_NOT_LOADED
        // starts an expansion.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hand the current playlist to the playlist manager so it can persist it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev704580.app868486.Audio461346.PlaylistManager.action.SAVE", null, this, Audio461346_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461346_playlist.json");

        // The playlist is handed over through the manager's static slot before the SAVE intent
        // goes out.
        Audio461346_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Set play/pause button state for main view.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Playback of another playlist counts as not playing. Exactly one of the two buttons is
        // visible: pause while playing, play otherwise.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent. SEQUENTIAL and any other mode
     * restore the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the accent
     * tint, while OFF and any other mode end with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Uses the preference-first mode lookups, so the indicators match what setShuffleMode and
     * setRepeatMode stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handle click events for the playback buttons.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {
			case R.id.play:

				// Play hands this activity's playlist to the service even when the service holds
				// another one. It then starts the playlist's current track, or track 0 when there
				// is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}

				break;

			case R.id.pause:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.prev:

                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they only move the playlist's own current index and redraw the rows, without
                // starting playback.
                if (isPlayingPlaylist()) {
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
                    Toast.makeText(Audio461346.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:

                if (isPlayingPlaylist()) {
                	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                	startService(intent);
                }
                else if (playlist != null) {
                    // Go to the next track on the playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio461346.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:

				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;

			case R.id.indicator_repeat:

				// Cycle through the repeat modes.
				switch (getRepeatMode()) {

					// OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

				break;
        }
    }

    /**
     * Builds the listening_to text for an item. A title gets its non-empty artist, album and year
     * in parentheses, separated by commas; for example, title Song, artist Ann and album Live give
     * Song (Ann, Live). A shareable URL is appended after a space. Without a title the URL alone
     * is used, and with neither the inner text is empty before formatting.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Format: title (artist, album, year)
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTotalTime(String total) {

        // The view is looked up once and cached; if it is missing, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTrackTitle(String title) {

        // statusText is recorded even without a view, because it is saved in the instance state
        // and compared against no_track by the receivers and by updatePlaybackUi.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String text)
    {
        if (text != null
            &&  text.length() > 0)
        {
        	// One Toast is created lazily and reused with new text.
        	if (toast == null)
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	if (toast != null)
        	{
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Begin blinking the current time view.
     */
    private void startTimeBlink()
    {
        // Nothing blinks until setCurrentTime has looked up currentTimeView. The view starts
        // visible, and the timer then toggles it.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink()
    {
        // The view is left visible whichever phase the blink was in.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and the time text to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the service's playback state and current track over to the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to newPlaylist before calling, so the identity
        // check below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // An identical service playlist needs no index search. A service playlist that is
                // a different playlist makes the method return early, leaving the service playing
                // it untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if the service is at index 3 and that item moved to row 5 in
                    // the new playlist, item 3 no longer matches, indexOf finds 5, and the new
                    // playlist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if the new playlist's item there
                    // is the item the service reports as current. Otherwise the item is looked up
                    // in the new playlist, first as an item and then by uri. -1 means not found.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist, so a
                // paused or playing state survives the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Static and given the activity explicitly, so CacheSyncTask can call it from its background
     * thread. Returns false when the service is gone or the name is null or empty; otherwise it
     * checks for the file in the service's cache directory.
     */
    private static boolean cacheFileExists(Audio461346 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }
}
