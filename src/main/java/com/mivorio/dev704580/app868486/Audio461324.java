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

import com.mivorio.dev704580.app868486.AudioService.PlaybackState;
import com.mivorio.dev704580.app868486.Playlist.AdvanceReason;
import com.mivorio.dev704580.app868486.Playlist.LoadMode;
import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for PlaylistAdapter, so every row action comes back into methods of this
 * class.
 */
public class Audio461324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until the accent colour is read once in onCreate.
     */
    int appAccentColor = -1;

    /**
     * Set when the playlist can be expanded from resources; onCreateOptionsMenu keeps the refresh
     * item only while this is true, and it is saved under "NeedRefreshAction" so a recreated
     * screen keeps the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Records that startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by all instances of this screen, asked with the key "material" by
     * isParentReachable.
     */
    private static final ParentChecker reachability = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker; the result depends only on this activity and the fixed
        // key.
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so changing them needs no code change
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461324_activity_title);
    }

    /**
     * The values 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm,
     * and the same number is passed as the permission request code, so onRequestPermissionsResult
     * can tell which sound to set.
     */
    private int pendingRequestCode = -1; // -1 means no request is pending
    /**
     * Set together with pendingRequestCode and reset to -1 with it in every path that ends or
     * abandons a request, so the pair is either both set or both -1.
     */
    private int pendingIndex = -1; // 0-based index in playlist of track to be set as sound

    /**
     * Inflated anew each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These fields hold the text the track info dialog shows; they are filled by showTrackInfo,
     * TrackInfoCallback or TrackInfoRunnable and saved in the instance state, so onPrepareDialog
     * can fill the dialog again after the screen is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The row whose details are being fetched; it must be set before showDialog(3), because
     * onPrepareDialog reads it to choose the metadata task, and it is cleared once a result, a
     * failure or a cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel a fetch that is still
     * running.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's url by isNewHtml; when they are equal, onPrepareDialog shows
     * the item's own details at once instead of starting a fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and its
     * cancel listener reset it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the tracks are handled by the playlist manager service; it gates saving in onStop
     * and reloading in onRestart, and is restored from "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The list shown in the rows; playerConnection may replace it with the service's own object
     * when both are the same playlist, after which both share one current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * At most one cache pass runs: AudioCacheServiceReceiver starts a new task only when there is
     * none or it has finished, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text given to setTrackTitle, stored even when the title view cannot be found, so it
     * can be saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * One Toast is created on first use and reused by showToast, which only replaces its text
     * before showing it again.
     */
    private Toast toast = null;

    /**
     * Asks for track 0 to start as soon as both a playlist and the service are present; onCreate
     * sets it false and the code that acts on it clears it after use.
     */
    private boolean playOnConnect;
    /**
     * A track index taken from the "AutoPlayTrack" intent extra on a fresh start, -1 meaning none;
     * playerConnection or refreshPlaylistView plays it once and then resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The refresh menu item, or null when the menu has not been built yet or the item was removed;
     * the refresh animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * These two colours are replaced by applyToolbarColors, which onCreate calls at its end, and
     * again when the toolbar swatch arrives.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Taken from the toolbar swatch in onToolbarSwatchReady and used as the control bar
     * background.
     */
    private int controlsBackgroundColor;

    private MetadataLoader dialogHelper;

    /**
     * With these three false, onCreateItemContextMenu adds no entries for groups 1 to 3 and
     * onContextItemSelected does nothing for those groups beyond consuming the item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry in the row context menu, shareMenuEnabled the share item
     * in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkOn = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the cache service connects and cleared by onStop and by the disconnect callback.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All receivers here are registered with this local manager, so they get only broadcasts sent
     * inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created with the activity, so it posts onto the thread that builds it; metadata callbacks
     * use it to move their dialog work onto that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Turns the player's broadcasts into control bar changes; every action is ignored unless the
     * service is playing this screen's playlist, so another playlist playing elsewhere does not
     * alter this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other name and for null.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: show its title, show the pause button and reset the
                    // progress to zero before position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset progress display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track string, so a
                        // stop clears a song name but leaves the no-track text in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position on screen and starts the blink timer, which
                    // flashes the current time until another state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // updatePlayerUi sets the seek bar range from the duration and schedules
                        // progressRunnable, which keeps the position moving while playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // After any state change the rows are redrawn so each row's playing or paused mark
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updatePlayerUi takes from getDuration, and TimeFormatter turns it into the
                    // text under the bar.
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string; a non-empty text is blanked
                // when the player is stopped and the title already shows something else, which
                // keeps it in step with the Stopped branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a PlaylistCacheTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new pass starts only for LOADED and only when no earlier task is still running;
            // DOWNLOADED and DELETED just fall through to the redraw below.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new PlaylistCacheTask();
                // The task reads the playlist and both services through owner, so owner must be
                // set before execute.
                cacheTask.owner = Audio461324.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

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
     * Receives the answers of Audio461324_PlaylistManager to load, expand and save requests and
     * installs a loaded or expanded playlist on this screen and, when this screen owns playback,
     * in the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, against the old list: true when the
                // service has no playlist yet or is playing the same playlist, so a newly loaded
                // list is handed over only in those cases.
                boolean isPlaylistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before playlist changes and come from preferences first, so
                // the user's last choice overrides whatever the loaded copy carried.
                RepeatMode playlistRepeatMode = getRepeatMode();
                ShuffleMode playlistShuffleMode = getShuffleMode();
                // The manager publishes its result through a static holder rather than through the
                // broadcast, so the broadcast only signals that it is ready.
                Playlist loadedPlaylist = Audio461324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // sync carries the service's current track and state into the loaded list
                    // before the rows are drawn, so the right row shows as playing at once.
                    sync(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back at once, so the saved copy carries the modes just
                    // applied.
                    savePlaylist();

                    // startIndex is reset every time the service is handed a playlist, here and in
                    // every other hand-over path.
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the control bar for the new list, since no state broadcast announces
                    // this change.
                    updatePlayerUi();

                    // Since the player didn't change state, we need to react manually
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // Build the playlist from the track resources instead
            } else if ("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // As for a loaded list, this is worked out against the old list before it is
                // replaced.
                boolean isPlaylistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode playlistRepeatMode = getRepeatMode();
                ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    sync(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded case, an expanded list is not saved here, since
                    // expandPlaylist already asks the manager to save after expanding.
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation ends whether or not an expanded list came back.
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the screen layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views first, then restores saved state, then reads the launch intent, and
     * finally either asks the manager for the playlist or builds it at once; the services are not
     * bound until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461324_activity_title);

        // Inflate the music controls into the ViewStub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub inflates the music controls layout into its place in the screen.
            controlsStub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // one assigned by the stub.
            controlsStub.setInflatedId(View.NO_ID);

            View inflatedContent = controlsStub.inflate();
            if (inflatedContent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up event handlers for the music controls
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; several methods call
        // recyclerView.getAdapter() without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True when the track info dialog was showing or its details were being fetched; it makes
        // the playlist load below accept no aged copy.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the key written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461324_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh menu and its animation as they were before the
            // screen was recreated.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The intent is read only on a fresh start, so a recreated screen does not play the
        // auto-play track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // While the manager is still loading or expanding, no second request is sent; its answer
        // reaches this screen through playlistReceiver once onStart registers it.
        if (!Audio461324_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio461324_track_types,
                    R.array.Audio461324_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Saved playlists are valid for 24 hours, unless track info was being shown
                long playlistAgeMs = 24 * 60 * 60000;
                if (showingTrackInfo || trackInfoPending) {
                    playlistAgeMs = 0;
                }

                // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist.
                loadPlaylist(playlistAgeMs);
            } else {
                // Tracks that cannot be expanded are built at once. fileName and id match
                // expandPlaylist, so both paths give the same playlist id.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.fileName = "Audio461324/playlist_24";
                PlaylistExpander trackExpander = expander.fromResources(
                        this,
                        R.array.Audio461324_track_files,
                        R.array.Audio461324_track_titles,
                        R.array.Audio461324_track_descriptions,
                        R.array.Audio461324_track_types);
                // The built list takes its shuffle and repeat modes from getShuffleMode and
                // getRepeatMode, so it starts with the user's stored choice.
                trackExpander.loadMode = LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                // The rows are drawn now; with no service connected yet, refreshPlaylistView only
                // sets the adapter and scroll position.
                refreshPlaylistView();
            }
        } else {
            // After recreation playlistExpandable and refreshNeeded come from the saved state, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio461324_track_types,
                        R.array.Audio461324_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461324_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Let the [v/V]olume keys work on the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is kept from the display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme; a later swatch may
        // replace them.
        applyToolbarColors(-1);

    }

    /**
     * A toolbarBackground of -1 means the colour is taken from the toolbar theme; any other value
     * is used as given. Play, pause, previous, next, title and times get toolbarColor, while the
     * shuffle and repeat indicators get accentColor, the muted colour they keep while off. When
     * the theme attribute is 0, toolbarColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarBackground) {

        if (toolbarBackground == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = toolbarBackground;
        }
        // Start with same accentColor as toolbarColor
        accentColor = toolbarColor;

        // Now adjust accent based on theme to see if we can get something better
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarColor);
        }

        // Update layout colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTextColor) {

        // Use the swatch color for the controlsLayout
        if (toolbarBackground != -1) {
            controlsBackgroundColor = toolbarBackground;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Use the swatch text color for the controls
        applyToolbarColors(toolbarTextColor);
    }


    /**
     * Binds the player service, starts and binds the cache service, and registers the four
     * receivers; each receiver is registered only while its field is null, so onStop's
     * unregistering and nulling is what allows the next onStart to register again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Ensure the audio service is running so we can control it
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // serviceBinding stops a second bindService call while the first connection is still
            // pending.
            if (!serviceBinding) {
                serviceBinding = true;
                // Bind to service
                Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
                // The player type extra sent here is 0, not the playbackMode just read.
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LOADED starts a cache pass; DOWNLOADED and DELETED only redraw the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            // The filter lists the same five actions AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The filter lists the five manager actions PlaylistManagerReceiver tests for.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until onServiceConnected runs, this shows whatever state audioService currently holds,
        // or the idle display when it is null.
        updatePlayerUi();
    }

    /**
     * Returning from the background re-reads the manager's last status: EXPANDED expands the list
     * again, and SAVED loads the saved copy if it is at most 86,400,000 ms old; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio461324_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                    // Saved playlists are valid for 24 hours
                    loadPlaylist(86400000);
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
        // The scroll position is saved here so it survives the screen being stopped or destroyed.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * pass, unbinds both services and unregisters the receivers; each receiver field is nulled so
     * onStart registers a fresh one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipping the save while the manager is busy avoids sending it a second request for
            // the same file.
            if (!Audio461324_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and the broadcast handlers look the
        // views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // Cancelling the fetch keeps its callbacks from showing a dialog for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The blink timer is stopped so it stops changing the time view after the screen is gone.
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Everything written here is read back in onCreate under the same keys; the track info scroll
     * position is taken from the live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in progress, so onCreate treats its
        // presence as a fetch to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Publishes a playlist built from the expander's settings, with the same file name and
     * playlist id as onCreate uses, as the manager's current playlist, then asks the manager to
     * expand the resource arrays and save the result; the answer arrives as PLAYLIST_EXPANDED or
     * as an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio461324_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.fileName = "Audio461324/playlist_24";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461324_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives only resource ids and reads the arrays itself.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461324_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461324_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461324_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461324_track_types);

        // The same file name is used by loadPlaylist and savePlaylist, so all three work on one
        // saved copy.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461324_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING, or
        // until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. When a service is connected it plays a pending auto-play index or, failing
     * that, track 0 if playOnConnect is set, but only when the service is stopped or is paused on
     * a different playlist, so a list that is already playing is not restarted.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this, // context menu listener
                    playlist,
                    R.layout.audio_list_row_audio461324);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, written by
        // saveListPosition.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            // With autoPlayIndex 3 and the service paused on this same list, nothing plays, but
            // the index is still reset to -1 so it is not tried again.
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playOnConnect) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is nothing to clear.
                return;
            }
            playOnConnect = false;
        }
    }

    private static String getEventKey() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {

        // A negative index, which the adapter may report for no row, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the playlist, then acts only if the adapter has an item at
     * that index and a service is connected. The service gets this playlist and a play request for
     * the index; if the connection was lost, the service is bound again and the UI updates on
     * connection, otherwise it updates now.
     */
    private void playTrack(int whichTrack) {

        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item comes from the adapter rather than the playlist, so an index the adapter
            // does not return nothing for stops here.
            selectedItem = (AudioItem) playlistAdapter.getItem(whichTrack);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The start-pending flag is cleared before the play request is sent.
                audioService.setStartPending(false);
                // Start playing
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", whichTrack);
                startService(playIntent);

                // A null title view makes the next setTrackTitle look up the title view again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }

            }
        }
    }

    /**
     * Applies the new mode to the service and the playlist, updates the indicator, stores the mode
     * under "REPEAT_MODE" with commit and shows the message when it is not empty; getRepeatMode
     * reads this stored value first.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value straight away.
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when the mode is SHUFFLE, then on the service's
     * playlist, stores it under "PLAYLIST_MODE" and shows the message when it is not empty.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist nowPlayingPlaylist = null;
        if (audioService != null) {
            nowPlayingPlaylist = audioService.getPlaylist();
        }
        if (nowPlayingPlaylist != null) {
            nowPlayingPlaylist.shuffleMode = newMode;
            // The service's list is shuffled on its own only when isIdenticalTo says it differs
            // from this list, which was already shuffled just above.
            if (newMode == ShuffleMode.SHUFFLE && (playlist == null || !nowPlayingPlaylist.isIdenticalTo(playlist))) {
                nowPlayingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Returns the stored preference first. Because the lookup defaults to OFF when the key is
     * missing, the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL when the key is
     * missing, and the playlist or service only when no preferences are available.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The stored text must name a RepeatMode constant exactly, or valueOf throws.
            repeatMode = RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    /**
     * A named, private preferences file, separate from the activity's own getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // The stored text must name a ShuffleMode constant exactly, or valueOf throws.
            shuffleMode = ShuffleMode.valueOf(shuffleString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, defaulting to row 0 when none was saved.
     */
    private void restoreListPosition() {

        int indexFromFirst = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            indexFromFirst = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexFromFirst);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state and current index, all in the activity's own preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, as with an empty list.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action or removes it, keeps the refresh item only when
     * refreshNeeded is set, and starts the refresh animation if it was requested before this menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The animation was asked for before refreshMenuItem was set, so it is started now
            // that the item exists.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Update the selected item
                ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }

            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Update the selected item
                RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // OFF has no case and keeps the default repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds its text from the playing track when one is loaded,
     * otherwise from the playlist's current item, and falls back to the app name. For a playing
     * track titled "Song" with a shareable url u, the text is listening_to formatted with "Song",
     * then a space and u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Share the current track
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No current track so share whatever is selected
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The shuffle entries leave consumed false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise they too pass to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so the rows scroll back to it
                // when the expanded list is drawn.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and is playing a playlist that isSamePlaylist this one.
     */
    private boolean isPlaylistActive() {

        // This can be called after the playlist has been cleared and before a new one
        // has been loaded, so the current playlist can be null.

        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the row's context menu with the row index as each entry's item id and the action as
     * its group id: 6 track info, 1 to 3 system sounds, 4 share, and 11, 12, 13 or 19 for the
     * cache; onContextItemSelected decodes the same numbers.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // An index outside the playlist gets an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices that isCellularPhone accepts.
                if (isCellularPhone()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(audioItem.url).state : CacheItem.CacheState.NONE;
                // A cached file offers only delete; a queued or downloading one offers only
                // cancel; anything else offers both download entries.
                if (cacheService != null && cacheService.isCached(audioItem.url)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        // The item id is the row index set in onCreateItemContextMenu, so -1 marks an entry that
        // does not belong to a row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 check the write-settings permission first; without it the user is sent
            // to the system screen, and onActivityResult continues with the storage step.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                consumed = true;
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                consumed = true;
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                consumed = true;
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The shared text comes from buildShareText, with the app name as the
                        // fallback when it returns an empty string.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String subject = buildShareText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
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
                consumed = true;
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item must be set before showDialog(3), since onPrepareDialog reads
                        // it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                consumed = true;
                break;

            // Downloads the file and plays it when done: the cache service fires a PendingIntent
            // that sends PLAY for this row to the player service with the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that loads the saved
            // JSON playlist.
            case 11: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.streamType.isLive()) {

                            // Each PendingIntent gets a new request code from RequestCodes.next();
                            // with flag 0 a matching earlier PendingIntent would be returned
                            // instead, and its extras, such as an older TRACK_INDEX, are not
                            // compared when matching.
                            int downloadResultRequestCode = RequestCodes.next();

                            Playlist playlistRef = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (playlistRef != null) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlistRef.id);
                            }

                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461324_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio461324_PlaylistManager.createLoadIntent(this, "Audio461324_playlist.json");
                            int loadPlaylistRequestCode = RequestCodes.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadPlaylistRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, downloadResultRequestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to it as a DOWNLOAD intent with the play
                                // PendingIntent as an extra.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                consumed = true;
                break;
            // Queues the download without playback afterwards, directly when bound and by intent
            // otherwise.
            case 12: // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                consumed = true;
                break;
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13: // Cancel
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                consumed = true;
                break;

            case 14: // Stream (same as tapping item)
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case 15: // Play from cache (same as tapping item)
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                consumed = true;
                break;

            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                consumed = true;
                break;

            // For the current track of the active playlist, seeks to 0 and resets the saved
            // progress; for any other row only the saved progress is reset, which needs a bound
            // cache service. The rows are redrawn when anything changed.
            case 18: // Start from beginning
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updatePlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            updatePlaylist = true;
                        } else if (cacheService != null) {
                            // Update the saved position, but don't start playing yet
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                consumed = true;
                break;

            // Deletes the cached file, directly when bound and by a DELETE intent otherwise; the
            // DELETED broadcast then redraws the rows.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                consumed = true;
                break;
        }
        return consumed || super.onContextItemSelected(item);
    }

    /**
     * Stores the sound type and row, then checks the storage permission. With it, the sound is set
     * at once; without it, the system request is shown, first behind an explanation dialog when
     * Android asks for one, and onRequestPermissionsResult finishes the job using the stored row.
     */
    private void requestStorageAndSet(int type, int index) {

        pendingRequestCode = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, not a fixed number, is the request
                                        // code, so the result comes back under the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio461324.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Refusing the explanation abandons the request, so both
                                        // pending values return to -1.
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Request the permission. A callback will report success, failure, or cancellation.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // pendingIndex equals index here, since both were set at the start of this method.
            switch (type) {
                case 1:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way calls the cancel listener.
     */
    private void showPermissionDialog(String explanation,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set the matching sound when permission was granted; an empty result array
     * counts as a refusal. The pending values are reset afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Explains why the app needs to change system settings; OK opens the system screen for it with
     * request code 50, and onActivityResult picks up from there.
     */
    private void requestWriteSettingsAndSet(int type, int index) {

        pendingRequestCode = type;
        pendingIndex = index;
        String explanation = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                explanation,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system screen that lets the user allow this app
                                // to modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI naming the app opens the settings screen directly
                                // on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * May be reached from a task's callback, so only field resets happen here and all dialog work
     * is posted to the UI thread. A null streamInfo, or ShoutcastMetadata.empty(), falls back to the
     * item's own title with no stream section.
     */
    private void showTrackInfo(final AudioItem matchingTrack, final ShoutcastMetadata streamInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The track info is ready, so the progress dialog is no longer needed
                    removeDialog(3);

                    String br = System.getProperty("line.separator");
                    // The comparison with ShoutcastMetadata.empty() is by reference, so only the
                    // shared empty object is treated as no data.
                    if ((streamInfo != null) && (streamInfo != ShoutcastMetadata.empty())) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            // With item title "A" and stream song title "B", the title reads "A",
                            // a blank line, then "B".
                            trackInfoTitle = matchingTrack.title + br + br + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = matchingTrack.title;
                        }

                        // A non-zero status shows the stream as online, zero as offline.
                        String playingStatus = streamInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String listenerCount = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = playingStatus + br + listenerCount + br + peakListeners + br + maxListeners + br + bitrate;
                    } else {
                        trackInfoTitle = matchingTrack.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = matchingTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(matchingTrack.url);
                }
            });
        }
    }

    private boolean isNewHtml(String filename) {
        // A null url counts as not new, so a live item with no url skips the fetch.
        return (filename != null) && !filename.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info view and 3 the progress dialog. A
     * managed dialog is built once and reused until removeDialog, while onPrepareDialog fills it
     * on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each new dialog 2 replaces trackInfoView, so onPrepareDialog and
                // onSaveInstanceState read the view that is actually shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                Dialog alertDialog = alertDialogBuilder.create();

                dialog = alertDialog;
                break;
            case 3:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the user canceled the dialog, dismiss it
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * For dialog 2, fills each section from the track info fields and hides artist, album, year,
     * stream and description when they are empty. For dialog 3, starts the fetch for
     * pendingTrackItem: a Shoutcast task for live streams unless the url matches lastBadHtml, an
     * asset task on the opened file for assets and a remote task otherwise; with no pending item
     * the progress dialog is dismissed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    final ScrollView sv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a line and a text view; all three are shown or
                    // hidden together, and any of them may be absent from the layout.
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Set up for auto scrolling the description to the same location as before
                            sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem matchingTrack = pendingTrackItem;
            if (matchingTrack != null) {
                if (matchingTrack.streamType.isLive()) {
                    if (isNewHtml(matchingTrack.url)) {
                        // The task is stored before execute so a cancel of the progress dialog can
                        // reach it.
                        TrackLoadListener listener = new TrackLoadListener(this, matchingTrack);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{matchingTrack.url});
                    } else {
                        // A url equal to lastBadHtml is not fetched; the empty metadata makes
                        // showTrackInfo show the item's own title and description only.
                        showTrackInfo(matchingTrack, ShoutcastMetadata.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoCallback(this, matchingTrack);
                    if (matchingTrack.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetPath = matchingTrack.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoRunnable(this, matchingTrack));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{matchingTrack.url});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // No pending item means there is nothing to fetch, so the progress dialog is
                    // taken down.
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Runs off the UI thread, walking the playlist and correcting cache records: downloaded flags
     * are checked against files on disk, queued downloads restart when auto-download is on, and
     * PLAYING, STREAMING or PAUSED marks follow the player. It returns whether any record changed,
     * so onPostExecute redraws only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio461324 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean wasUpdated = false;

            // The pass needs both a playlist and a bound cache service; with either missing it
            // reports no change.
            if ((owner.playlist != null) && (owner.cacheService != null)) {

                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaylistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(),
                    // which no row matches.
                    AudioItem nowPlayingItem = isPlaylistActive
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int playlistCount = owner.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // pass at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.url;

                            final boolean matchesNowPlaying = playlistItem.isSameTrack(nowPlayingItem);

                            boolean hasItem = owner.cacheService.hasItem(uri);
                            if (hasItem) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or with caching
                                // turned off, loses its flag.
                                if (cacheItem.downloaded) {
                                    boolean isCached = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
                                    if (!isCached) {
                                        owner.cacheService.setDownloadedFlag(uri, false);
                                        wasUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
                                    if (isCached) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasUpdated = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading again only while auto-download is
                                // on, and never for live streams.
                                if (queueEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.streamType.isLive()) {
                                            owner.cacheService.download(playlistItem.url);
                                        }
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistActive || !matchesNowPlaying)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasUpdated = true;
                                }
                            }

                            // The row now playing gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it is skipped and
                            // counts as no change.
                            if (isPlaylistActive && matchesNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                wasUpdated = true;
                            }
                        }
                    }
                } else {
                    // If the player service is not running, we can still use the
                    // cache service to keep our display up to date.
                    final int playlistCount = owner.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.url;
                            boolean hasItem = owner.cacheService.hasItem(uri);
                            if (hasItem) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // With no player connected, only downloaded flags are checked; a
                                // row whose file is present is left as it is.
                                if (cacheItem.downloaded) {
                                    boolean isCached = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
                                    if (isCached) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloadedFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
                                    if (isCached) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                wasUpdated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return wasUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass, or one that changed nothing, does not redraw.
            Boolean wasUpdated = (Boolean) result;
            if (!isCancelled() && wasUpdated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
     * Request code 50 is the return from the write-settings screen; with the permission now
     * granted, the stored sound request continues to the storage step, and otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a dialog cancel may have reset them
                // meanwhile.
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    requestStorageAndSet(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only media is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // is refused.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that the row exists, that it is not a
     * live stream and that a ringtone is only set on a phone, then hands the item, the playlist
     * folder and the sound type to SetRingtoneService; each refusal shows a toast and stops.
     */
    private void setTrackAsSound(int index, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellularPhone()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other type throws.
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

    /**
     * Builds the "listening to" text for one item: the title followed by whichever of artist,
     * album and year exist, in brackets and separated by commas, then the url if it may be shared.
     * With title "T", artist "A", no album and year "Y", the core is "T (A, Y)". With no title,
     * the url alone is used; with neither, the core is empty.
     */
    private String buildShareText(AudioItem audioItem) {

        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (audioItem.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        // The result always passes through the listening_to format, even when the core text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control bar. Play sends the playlist's current index, or 0 without a playlist;
     * pause and stop go straight to the service. Previous and next go to the service while this
     * list is playing and otherwise only move the selection in the playlist. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play request, so play starts
                    // this list even if another one was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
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
                // Only the list the service is playing is stepped by the service; otherwise the
                // step just changes which row is current.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears the pending request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, since onStop clears it. While this list is playing in a
     * connected service, it sets the bar range to the duration, shows the position and both times,
     * sets the title only when none is shown yet, starts the one-second progress updates when
     * playing and lets user drags seek; otherwise it shows the idle state with a disabled bar and
     * the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only update the title if we don't have an existing title
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself each second while the player keeps
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; only changes made by the user are acted
                // on, and only while this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Asks the manager for the saved JSON copy no older than maxAgeMillisec; the answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.action.LOAD",
                null, this, Audio461324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461324_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list to write must be published to the
     * manager before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461324.PlaylistManager.action.SAVE",
                null, this, Audio461324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461324_playlist.json");
        Audio461324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the player service's current track and state over to a newly loaded playlist
    private void sync(Playlist loadedPlaylist) {
        // Does nothing until both a service and a loaded list exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                Playlist.verify();
                // When the service's list is identical to this screen's list, the index mapping is
                // skipped and only the playback state is copied.
                if (!nowPlayingPlaylist.isIdenticalTo(playlist)) {
                    // A service playing a different playlist keeps its own list, and the loaded
                    // list is not handed over.
                    if (!nowPlayingPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while the loaded list's item at that index is
                    // the item the service reports as current. Otherwise it is looked up in the
                    // loaded list, first as an item and then by uri. -1 means not found, and an
                    // index is applied only if it is valid for the loaded list.
                    int currentIndex = nowPlayingPlaylist.getCurrentIndex();
                    // If the service's index is 4 but row 4 of the loaded list is a different
                    // track, indexOf is tried and, if that finds nothing, indexOfUrl.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the player's state, so its current row shows as playing or
                // paused at once.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The loaded list is also handed over when the service had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // The file must be named, a cache service must be bound and the file must exist in its
        // cache directory; any missing part counts as absent.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * The pause button shows only while a connected service is playing this screen's list; in
     * every other case the play button shows, including when another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if ((audioService != null)
                && isPlaying && isPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the service instance is read from the binder's reference, the control bar and
     * blinking are brought up to date, and the playlist is reconciled: an empty service gets this
     * list, a service playing the same list lends its own object to this screen. A pending
     * auto-play index or playOnConnect then starts playback, and the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // See if player service should update its playlist
                Playlist nowPlayingPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, just takes this screen's list.
                if ((nowPlayingPlaylist == null) || (nowPlayingPlaylist.size() == 0)) {
                    // No playlist in player service yet, so no sync needed
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    boolean isNowPlaying = playlist.isSamePlaylist(nowPlayingPlaylist);
                    if (isNowPlaying) {
                        // From here this screen and the service share one Playlist object, so
                        // index and state changes made by either side show on both.
                        playlist = nowPlayingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // Show the player service's playlist
                            playlistAdapter.setPlaylist(nowPlayingPlaylist);
                        }
                    }
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0); // Start at beginning
                    playOnConnect = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told which cache file to use and is given this screen's
     * own cache file to merge in; the binder and its reference must hold an AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461324_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dialogHelper = null;
        }
    };

    /**
     * Each tick shows or hides the current time view in turn; nothing happens, and blinkOn does
     * not flip, while the view has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the bar and time text from the player and reposts itself one second later while
     * the player is playing; it stops once playback stops, the service is gone or onStop has
     * cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            int progress;
            if (seekBar != null) {
                progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * SHUFFLE tints the indicator with toolbarColor; any other mode resets the icon and tints it
     * with accentColor, the off look set in applyToolbarColors.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * toolbarColor as on; OFF and any other mode show the plain icon tinted with accentColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Null or empty messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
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

    private void setTotalTimeText(String timeText) {
        // The view is found on first use and cached in totalTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so it is stored even when no title view is
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the timer and
        // leaves the time visible, whichever phase the blink was in.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type is the fixed text "Audio".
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

    /**
     * Receives the Shoutcast data for a live stream and passes it, with the item it was fetched
     * for, to showTrackInfo.
     */
    class TrackLoadListener implements MetadataTask.Listener {

        Audio461324 activity;
        AudioItem matchingTrack;

        TrackLoadListener(Audio461324 activity, AudioItem track) {
            this.activity = activity;
            matchingTrack = track;
        }

        @Override
        public void onMetadataLoaded(ShoutcastMetadata info) {
            activity.showTrackInfo(
                    matchingTrack,
                    info);
        }
    }

    /**
     * Receives tag data for an asset or remote file. The task fields are cleared on the calling
     * thread, while the dialog text is built and shown on the UI thread. With tag title "X" and
     * item title "Y", the dialog title reads "X", a blank line, then "Y".
     */
    class TrackInfoCallback implements MetadataTask.Listener {

        Audio461324 activity;
        AudioItem audioItem;

        TrackInfoCallback(Audio461324 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        public void onMetadataLoaded(ShoutcastMetadata metadata) {

            final String trackTitle = metadata.getTitle();
            final String trackAlbum = metadata.getAlbum();
            final String trackArtist = metadata.getArtist();
            final String trackYear = metadata.getYear();

            trackInfoTask = null;
            pendingTrackItem = null;

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String br = System.getProperty("line.separator");
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            trackInfoTitle = trackTitle + br + br + audioItem.title;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Missing tag fields become empty strings, so onPrepareDialog hides their
                        // sections.
                        trackInfoAlbum = trackAlbum != null ? trackAlbum : "";
                        trackInfoArtist = trackArtist != null ? trackArtist : "";
                        trackInfoYear = trackYear != null ? trackYear : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // The progress dialog is removed before the info dialog is shown, so the
                        // next fetch gets a fresh progress dialog.
                        removeDialog(3);
                        showDialog(2);
                    }
                });
            }
        }

        /**
         * On failure the dialog falls back to the item's own title and description.
         */
        public void onMetadataFailed(String url, int code) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoRunnable(activity, audioItem));
            }
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description, after removing
     * the progress dialog; it leaves pendingTrackItem set to that item.
     */
    class TrackInfoRunnable implements Runnable {

        Audio461324 activity;
        AudioItem audioItem;

        TrackInfoRunnable(Audio461324 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        public void run() {

            removeDialog(3);

            pendingTrackItem = audioItem;
            trackInfoTitle = audioItem.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Takes down the progress dialog and clears the pending item when there was nothing to fetch.
     */
    class TrackInfoErrorRunnable implements Runnable {

        Audio461324 activity;

        TrackInfoErrorRunnable(Audio461324 activity) {
            this.activity = activity;
        }

        public void run() {
            dismissDialog(3);
            activity.pendingTrackItem = null;
        }
    }
}
