/*
 * Shows an audio playlist and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. The playlist is either built at once from string-array resources or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Audio459402_PlaylistManager,
 * which reports back by local broadcasts. onStart binds both services and registers four
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so service fields are usable
 * only between those two calls. Each row's context menu offers sharing, track info, ringtone
 * setting behind permission steps, and cache actions. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the activity's playlist and the service's.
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
import android.graphics.drawable.Drawable;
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
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity in for those roles when it
 * creates the adapter.
 */
public class Audio459402 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Base for the playlist file name given to the manager, FILE_PREFIX + "_playlist.json", and
     * for PL_MANAGER_PREFIX.
     */
    private static final String FILE_PREFIX = "Audio459402";

    private static boolean activityEnabled = true;
    /**
     * With "playlist_5" appended this forms the expander file name "Audio459402/playlist_5", used
     * both when building from resources and in expandPlaylist.
     */
    private static final String PL_MANAGER_PREFIX = FILE_PREFIX + "/";
    /**
     * Extra key read from the launch intent in onCreate.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Preference keys under which setRepeatMode and setShuffleMode store enum names from name();
     * savedRepeatMode and savedShuffleMode read them back with valueOf, so a stored string that is
     * not a constant name would throw IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO shows the gathered fields,
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu group ids
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The menu item's group id selects the action in onContextItemSelected, while its item id
     * carries the row position, so these values must stay distinct from one another;
     * onCreateItemContextMenu adds the info, sound, share and download groups.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_ITEM = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * One static checker shared by every instance of this activity; isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return  parentHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459402_activity_title);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event" on every call.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * recycler is set in onCreate and read without null checks by playTrack, updatePlaybackUi and
     * the receivers, so those must not run before onCreate.
     */
    protected RecyclerView          recycler;
    protected LinearLayoutManager   layoutManager;
    /**
     * The list on screen; null until built from resources or delivered by a manager broadcast, and
     * replaced by the service's own instance when onServiceConnected finds both describe the same
     * playlist.
     */
    private Playlist                playlist;

    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a new now-playing text may replace it.
     */
    private String statusText;

    /**
     * -1 means not fetched yet; onCreate fills it once from AppUtils and the share paths pass it
     * to AppUtils.getAppName.
     */
    int appAccentColor = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Remember which sound type (1 to 3) and which row position a permission flow is for; -1 in
     * both means nothing is pending, and every end of that flow, granted or refused, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingResult = -1;

    /**
     * Read again from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so quick repeated presses replace the text of one
     * toast rather than queueing several.
     */
    private Toast toast = null;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Start at a fixed value and are replaced by applyToolbarColors, which onCreate calls; accent
     * tints active controls, dimmed tints inactive mode indicators.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindingPending is
     * set when bindService is called so onStart does not bind twice and onStop still unbinds a
     * connection that has not yet reported in.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean cacheBound;

    /**
     * Both come from the ServiceBinder in the connection callbacks and stay null until then; code
     * reading them checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The CacheSyncTask started by a LOADED cache broadcast; onStop cancels it because it reads
     * this activity's service fields from a background thread.
     */
    private CacheSyncTask loadTask;
    private MetadataLoader pendingCacheTask;

    /**
     * Decide which context-menu entries onCreateItemContextMenu adds and onContextItemSelected
     * honours; the three sound options start off and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; the metadata callbacks use it to change dialogs there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Row to play from the launch intent's "AutoPlayTrack" extra, -1 for none; read only on a
     * fresh start and consumed once, by onServiceConnected or refreshPlaylistView, whichever has
     * both service and playlist first.
     */
    private int autoPlayTrack = -1;


    /**
     * When true, track 0 plays as soon as both service and playlist are ready; onCreate sets it
     * false and both consumers clear it after use.
     */
    private boolean playFirstOnConnect;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a weak reference, so get() can yield null if the service object is
            // gone; the following null checks cover that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws controls before the playlist is reconciled, so a stale screen shows the
            // service state straight away.
            updatePlaybackUi();
            if (audioService != null) {
                // A service paused on this same playlist restarts the blinking elapsed-time
                // display that marks a pause.
                if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                // An empty or missing service playlist takes the activity's list; a service
                // holding the same playlist instead lends its own instance, so activity, adapter
                // and service share one object with one current index. A service holding a
                // different playlist is left alone.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(current);
                    }
                }

                // autoPlayTrack wins over playFirstOnConnect; both are cleared so a later
                // reconnect after onStart does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Mode icons are refreshed after connecting because currentShuffleMode and
            // currentRepeatMode can fall back to the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects "audio_cache.dat" and calls
     * mergeAndDeleteCache with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio459402_cache.dat");

        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each call flips the elapsed-time view between visible and invisible, so while BlinkTimer
     * keeps calling it the time blinks; a null view skips the tick without flipping the flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looked up again in each updatePlaybackUi and nulled in onStop, which makes progressUpdater
     * stop on its next run once the screen is stopped.
     */
    private SeekBar seekBar;

    /**
     * Copies the service position to the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so it ends on its own at pause or stop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;
            if(seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };



    @Override
    protected void setContentView() {
        // Supplies the layout to the base class, which calls this during its own setup.
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the controls and the list, restores saved state, and starts the playlist either from
     * resources directly or through the manager.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459402_activity_title);

        // Inflates the control bar into the stub; NO_ID leaves the inflated root with the id from
        // its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            Object view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appAccentColor == -1) appAccentColor = AppUtils.getAccentColor(this);

        // needGetInfo records that a track-info fetch was running when the state was saved; the
        // restored pendingItem lets onPrepareDialog start it again when the progress dialog is
        // shown anew.
        boolean needGetInfo = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = inState.getString("LastBad7Html");
            pendingItem = inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needGetInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459402_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            // Restoring statusText also redraws the title through setTrackTitle.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");

            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not play the track again.
        if (intent != null && inState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        playFirstOnConnect = false;

        // If the manager is idle, an expandable list is requested with a max age of 86400000 ms
        // (24 hours), or 0 while track info is showing or being fetched; otherwise the list is
        // built from four resource arrays and shown at once. If the manager is busy, its broadcast
        // will deliver the list.
        if (!Audio459402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio459402_track_types,
                R.array.Audio459402_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !(showingTrackInfo || needGetInfo) ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = PL_MANAGER_PREFIX + "playlist_5";
                Playlist.PlaylistExpander filled = expander.fromResources(
                        this,
                        R.array.Audio459402_track_files,
                        R.array.Audio459402_track_titles,
                        R.array.Audio459402_track_descriptions,
                        R.array.Audio459402_track_types
                    );
                // The built list takes the current shuffle and repeat modes and this class name as
                // playlistId.
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = currentRepeatMode();
                filled.playlistId = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after a restore the saved flags
            // stand, and a running expansion shows the refresh progress.
            if (inState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio459402_track_types, R.array.Audio459402_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio459402_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keeps the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);

    }

    /**
     * Sets accentColor and dimmedColor and tints the controls. With override -1 the accent comes
     * from the toolbar theme's control color, and stays unchanged if no toolbar theme is set; any
     * other value is used as given, so an override of opaque white, which is -1 as an ARGB int,
     * takes the theme path. dimmedColor is ThemeUtils' muted form of the accent, or the accent
     * itself without a toolbar theme.
     */
    private void applyToolbarColors(int override) {
        if (override == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = override;
        }
        dimmedColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            dimmedColor = ThemeUtils.getMutedColor(toolbarContext, accentColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Mode indicators get the dimmed color here; updateShuffleIcon and updateRepeatIcon give
        // the accent to an active mode later.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int override) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(override);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers, each only if not already done; onStop undoes each step and nulls the receiver
     * fields so the next onStart registers again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The START action carries PLAYER_TYPE 0, the same value the play intents use.
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for cache loaded, downloaded and deleted; each of these redraws the rows.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter2);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }
        // Until a service connects this shows the no-track state, since isPlaylistActive is false
        // without a service.
        updatePlaybackUi();
    }

    /**
     * Runs only for expandable lists: an EXPANDED manager status expands again, and SAVED reloads
     * with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459402_PlaylistManager.getStatus(this);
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

    /**
     * Keeps the first fully visible row so refreshPlaylistView can scroll back to it.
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds both services and unregisters every receiver. Views are forgotten so they are
     * looked up again, and the refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving comes first, while playlist is still the list on screen.
        if (playlistExpandable && !Audio459402_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    /**
     * Cancels a running metadata fetch and stops blinking so no queued work touches this instance
     * after it is gone.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while it is showing; otherwise the last known offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastFailedHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);


    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * True when the resource arrays call for the manager to expand the list; it gates loading,
     * saving, refreshing and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * Stores a list carrying only file name, load mode, modes and id as the manager's current
     * playlist, then starts the manager's EXPAND action with the four resource array ids and the
     * save file name; SAVE_AFTER_EXPANDING is true. PLAYLIST_EXPANDED or ERROR later reaches
     * PlaylistManagerReceiver, which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459402_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = PL_MANAGER_PREFIX + "playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();
        Audio459402_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459402_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459402_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459402_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459402_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILE_PREFIX + "_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. A pending auto-play runs only if the service is stopped, or paused on another playlist:
     * a service paused on this same list keeps its track, yet the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio459402);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, then, only when the adapter yields an item and the service is
     * connected, hands the playlist to the service and sends the play action with TRACK_INDEX.
     * titleView is nulled so the next updatePlaybackUi takes the now-playing text; an unbound
     * service is bound, a bound one redraws at once.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio459402.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Private preference file shared by the repeat and shuffle settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to service, playlist and icon, then stores it with commit, which writes
     * synchronously; a null or empty message shows no toast, which is how the menu path stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) showToast(message);
    }
    /**
     * Shuffles the activity's list when turning shuffle on, and shuffles the service's list too
     * unless isIdenticalTo reports it matches the list just shuffled, so one order is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist svc_plist = null;
        if (audioService != null) svc_plist = audioService.getPlaylist();
        if (svc_plist != null) {
            svc_plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svc_plist.isIdenticalTo(playlist)) svc_plist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * Order: stored preference, then the activity's playlist, then the service, then OFF;
     * savedRepeatMode yields a value whenever preferences are available, so the later steps apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as currentRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as "OFF", so a fresh install starts with repeat off.
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as "SEQUENTIAL".
            String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * Uses this activity's own preferences; with no saved row it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example on an empty list, and that is stored as 0. The playlist's playback state and current
     * index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * Menu item whose action view shows refresh progress; null before the menu exists or when
     * refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressPending;

    /**
     * Keeps the refresh item in the menu; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Keeps the share item always visible with its share icon, or removes it; keeps refresh only
     * when needRefreshAction holds, replaying any pending progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int id = R.drawable.ic_share_black_24dp;
                    item.setIcon(id);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_off;
                MenuItem i = shuffleSubMenu.findItem(itemId);
                if (i != null) i.setChecked(true);

            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
                MenuItem i = repeatSubMenu.findItem(itemId);
                if (i != null) i.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text, for example with "Song" now playing and a shareable url: listening_to("Song")
     * plus a space and the url. A now-playing text equal to no_track is left out. Without a loaded
     * track the current playlist item is described, and an empty result falls back to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, audioTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (message.length() > 0) message = message + " ";
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, appAccentColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle entries leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries are marked handled only when a playlist exists.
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
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio459402.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen;
     * transport buttons, the seek bar and AudioServiceReceiver rely on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Uses the row position as every item id so onContextItemSelected can find the row again;
     * invalid positions produce no menu. The ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (!(playlist != null && playlist.isValidIndex(position))) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without a cache service the state counts as NONE, so the download entries are
            // offered and handled by starting the cache service directly.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches on group id with the row position as item id; an item id of -1 goes straight to
     * super. Each handled group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {

                    // With write-settings access the storage permission step runs next; otherwise
                    // the system settings screen is requested first and onActivityResult continues
                    // the flow.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case GROUP_SHOW_TRACK_INFO:
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SHARE_ITEM:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String message = describeTrack(shareItem);
                            if (message.length() == 0) {
                                String appName = AppUtils.getAppName(this, appAccentColor);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Builds a PendingIntent that later starts AudioService's PLAY for this row, with
            // player type, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads Audio459402_playlist.json through the manager, and queues the download with
            // it. RequestCodes.next() gives each PendingIntent its own request code, so the system
            // does not treat two of them as the same PendingIntent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem btnItem = playlist.getItem(itemId);
                    if (btnItem != null && btnItem.isDownloadable() && !btnItem.streamType.isLive()) {
                        int requestId = RequestCodes.next();
                        Playlist aPlaylist = playlist;
                        String aTitle = btnItem.title;
                        Intent aIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        aIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemId);
                        aIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (aPlaylist != null) {
                            aIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        aIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459402_PlaylistManager.getPrefix());
                        if (aTitle != null && !aTitle.isEmpty()) aIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", aTitle);
                        Intent aIntent2 = Audio459402_PlaylistManager.createLoadIntent(this, "Audio459402_playlist.json");
                        aIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), aIntent2, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, aIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(btnItem.url, false, true, pendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", btnItem.url);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.streamType.isLive()) {
                        // Plain download: bound service directly, otherwise a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.download(downloadItem.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", downloadItem.url);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case GROUP_PLAY:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_RESUME:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current item in the same
            // playlist; other rows are ignored.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio459402.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio459402.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing row the service seeks to 0; for any row with a cache service the
            // stored progress for its url is reset to 0, and the rows are redrawn.
            case GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // Deletes through the bound service, otherwise starts the service with a
                        // DELETE intent for the url.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(deleteItem.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", deleteItem.url);
                            this.startService(intent);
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
     * Request codes 1 to 3 choose the sound type in every later step; 50 marks the return from the
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the pending type and row, then needs WRITE_EXTERNAL_STORAGE: if missing, shows a
     * rationale dialog when the system advises one, or asks directly; onRequestPermissionsResult
     * continues. If already granted, the sound is applied at once and the pending values cleared.
     */
    private void requestRingtonePermission(int requestCode, int result) {
        pendingRequestCode = requestCode;
        pendingResult = result;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK asks for the permission with the stored request code; any other
                            // button drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio459402.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                            }
                            pendingRequestCode = -1;
                            pendingResult = -1;
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResult = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    applyRingtone(result, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    applyRingtone(result, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    applyRingtone(result, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingResult = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument; the cancel listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
        .show();
    }

    /**
     * Applies the stored row only if the first result is granted; an empty result array, as for an
     * interrupted request, counts as refusal. Pending values are cleared for every request code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingResult = -1;
    }

    /**
     * Stores the pending type and row, then offers the system screen for this package's
     * write-settings access; the result returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int result) {
        pendingRequestCode = requestCode;
        pendingResult = result;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                            Audio459402.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                    }
                    pendingRequestCode = -1;
                    pendingResult = -1;
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingResult = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The trackInfo fields are what DIALOG_TRACK_INFO displays and are saved across rotation;
     * pendingItem is the item whose info is being fetched; showingTrackInfo is true from filling
     * the info dialog until it is dismissed.
     */
    private MetadataTask metadataTask;
    private View trackInfoView;
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    private int trackInfoScrollY;
    /**
     * Volatile so a value written on one thread is seen by isNewHtml on another.
     */
    private volatile String lastFailedHtml;
    private AudioItem pendingItem;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean showingTrackInfo;
    private boolean retainingInstance;

    /**
     * Posted when the progress dialog is prepared without a pending item; the weak reference lets
     * a queued runnable outlive the activity without keeping it. The toast appears only if
     * pendingItem is still null when it runs.
     */
    private static class NoPendingRunnable implements Runnable {
        private final WeakReference<Audio459402> activityReference;

        NoPendingRunnable(Audio459402 activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Audio459402 activity = activityReference.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (activity.pendingItem == null) {
                    Toast.makeText(activity,
                        R.string.metadata_cannot_download,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posted on a fetch failure; clears the fetch state and shows the failure toast only when no
     * permission flow is pending.
     */
    private static class TrackInfoFailureRunnable
        implements Runnable {
        AudioItem item;
        private final WeakReference<Audio459402> activityReference;

        TrackInfoFailureRunnable(Audio459402 activity, AudioItem pendingItem) {
            activityReference = new WeakReference<>(activity);
            this.item = pendingItem;
        }

        @Override
        public void run() {
            Audio459402 activity = activityReference.get();
            if (activity != null) {
                activity.removePendingTrackInfo();
                if (activity.pendingRequestCode == -1 && activity.pendingResult == -1) {
                    Toast.makeText(activity,
                        R.string.error_get_track_info_failure,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Clears task and item at once and posts the dialog removal and a toast, which is skipped
     * while the info dialog is showing.
     */
    private void removePendingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (!showingTrackInfo) {
                    Toast.makeText(Audio459402.this,
                        R.string.metadata_cannot_download,
                        Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Listener for live streams: a result goes to showTrackInfo and a failure posts
     * TrackInfoFailureRunnable; both act through the activity's handler whichever thread reports.
     */
    private static class StreamInfoCallback
        implements MetadataTask.Listener {

        private final WeakReference<Audio459402> activityReference;

        private final AudioItem item;

        StreamInfoCallback(Audio459402 activity, AudioItem streamInfo) {
            this.activityReference = new WeakReference<>(activity);
            this.item = streamInfo;
        }

        @Override
        public void onMetadataLoaded(final ShoutcastMetadata result) {
            Audio459402 activity = activityReference.get();
            if (activity != null) activity.showTrackInfo(item, result);
        }

        @Override
        public void onMetadataFailed(String url, int code) {
            Audio459402 activity = activityReference.get();
            if (activity != null)
                activity.handler.post(new Audio459402.TrackInfoFailureRunnable(activity, item));

        }
    }

    /**
     * Listener for files: fills the fields from the file's metadata and opens the info dialog on
     * the handler.
     */
    private static class TrackInfoCallback
        implements MetadataTask.Listener {

        private final WeakReference<Audio459402> activityReference;

        private final AudioItem item;

        TrackInfoCallback(Audio459402 activity, AudioItem item) {
            this.activityReference = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final ShoutcastMetadata metadata) {
            final Audio459402 activity = activityReference.get();
            if (activity == null) return;
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty metadata title falls back to the playlist item's title; Shoutcast
                    // details are cleared because they apply only to streams.
                    activity.trackInfoTitle = metadata.getTitle().length() > 0 ? metadata.getTitle() : item.title;
                    activity.trackInfoAlbum = metadata.getAlbum();
                    activity.trackInfoArtist = metadata.getArtist();
                    activity.trackInfoYear = metadata.getYear();
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }

        @Override
        public void onMetadataFailed(String url, int code) {
            Audio459402 activity = activityReference.get();
            if (activity != null)
                activity.handler.post(new Audio459402.TrackInfoFailureRunnable(activity, item));
        }
    }

    /**
     * True when html is non-null and differs from lastFailedHtml: with lastFailedHtml null, any
     * non-null url gives true, and a null url gives false. A false result makes onPrepareDialog
     * show empty details instead of fetching.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null && !html.equals(lastFailedHtml));
        return result;
    }

    /**
     * Fills the dialog fields for a stream and shows it, on the handler. A null or empty result
     * shows just the item title; otherwise the song title follows two line separators, as "Radio",
     * blank line, "Song", and the listener and bitrate lines are built with status online when
     * result.status is non-zero.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (result == null || result == ShoutcastMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    int status = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    trackInfoShoutcast = getString(status) + newline
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + newline
                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + newline
                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + newline
                        + getString(R.string.metadata_bitrate, result.bitrate);
                }

                // Artist, album and year are cleared so values from a previously viewed file do
                // not show for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * Managed dialogs are created once per id and refilled in onPrepareDialog on each show.
     * Dismissing the info dialog clears showingTrackInfo; cancelling the progress dialog cancels a
     * running fetch and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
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
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for pendingItem. Because this runs on every show, including when a managed dialog is
     * shown again after rotation, a fetch interrupted by rotation restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional row's heading, divider and text are hidden together with GONE
                    // when the value is empty, so the dialog shows only rows that have data.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View rowView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    rowView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    rowView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    rowView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets the view be laid out first, so the saved
                                // offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Live streams use ShoutcastMetadataTask unless isNewHtml rejects the url;
                    // assets are read through a file descriptor from the asset manager; other
                    // items use RemoteMetadataTask. Each path keeps the task in metadataTask so
                    // cancel and onDestroy can stop it.
                    if (pendingItem.streamType.isLive()) {
                        if (isNewHtml(pendingItem.url)) {
                            final AudioItem item = pendingItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            ShoutcastMetadataTask ssTask = new ShoutcastMetadataTask(callback);
                            metadataTask = ssTask;
                            ssTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String fileName = item.url;
                                // Assets sit under the playlist folder when one is set: folder
                                // "music" and url "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new TrackInfoFailureRunnable(this, item));
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) handler.post(new NoPendingRunnable(this));
                }
                break;
        }
    }
    /**
     * On return from the write-settings screen, granted access with both pending values set
     * continues to the storage permission step; refusal clears them. Every result still goes to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingResult == -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingResult);
                }
            } else {
                pendingRequestCode = -1;
                pendingResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A device with no telephony manager is treated as having a phone; only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }



    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio. Only then does SetRingtoneService get the item,
     * folder and type; each failing check shows its own toast.
     */
    private void applyRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present: title "Song", artist "A", album
     * "B" gives "Song (A, B)", and only album "B" gives "Song (B)". A shareable url follows after
     * a space; without a title the url alone is used, and a null item gives an empty string. The
     * result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveAlbum) {
                        details = details + album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                result = title;
                if (item.isUrlShareable()) {
                    if (result.length() > 0) result = result + " ";
                    result = result + item.url;
                }
            } else {
                if(item.url != null && item.url.length() > 0) result = item.url;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Play sends the current index, or 0 without a playlist; prev and next go through the service
     * when this playlist is active and otherwise only move the local index and redraw. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio459402.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio459402.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio459402.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, Audio459402.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, Audio459402.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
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

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists,
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and drops any remembered request in every
     * case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        }
        startProgressPending = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return  "Audio";
    }

    /**
     * Looks the seek bar up again each time. Without an active playlist everything resets to zero
     * and no_track; otherwise the bar is enabled, sized to the duration, and positioned. The title
     * is replaced only when titleView is unknown, statusText is null or it still reads no_track,
     * so texts set by broadcasts survive. While playing, progressUpdater is scheduled one second
     * later.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText
                        .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on an active playlist; programmatic
                        // progress changes from the updater and receivers do not.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Brings cache records in line with files on disk and with playback, then redraws rows if
     * anything changed. A downloaded flag is dropped when caching is off or the file is gone; a
     * DOWNLOADED state regains the flag if the file exists or returns to NONE. Queued items start
     * downloading when auto-download is on, and PLAYING or STREAMING marks move to STOPPED on any
     * item but the service's current one.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459402 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCaching = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() stands as the current
                    // item, so no row here counts as current.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean preserve = enableCaching && activity.isFileAvailable(cacheItem.fileName);
                                    if (!preserve) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean preserve = enableCaching && activity.isFileAvailable(cacheItem.fileName);
                                    if (preserve) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(fileName);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistActive && isCurrentItem)) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service state.
                            if (playlistActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean preserve = enableCaching && activity.isFileAvailable(cacheItem.fileName);
                                    if (!preserve) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean preserve = enableCaching && activity.isFileAvailable(cacheItem.fileName);
                                    if (preserve) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            Boolean result = needRefresh;
            return result;
        }

        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; a cancelled task leaves the rows
            // alone.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list with the given max age; it answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.action.LOAD", null, this, Audio459402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILE_PREFIX + "_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes this screen's list as the manager's current playlist before starting SAVE, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.action.SAVE", null, this, Audio459402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILE_PREFIX + "_playlist.json");
        Audio459402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only while playing on the active playlist; in every other case play shows, so
     * exactly one of the two buttons is visible.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlaylistActive()) showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null or empty names and a missing cache service give false; otherwise the file is checked in
     * the cache directory.
     */
    private boolean isFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist loadPlaylist) {
        if (audioService != null && loadPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.verify();
                // Both callers assign the loaded list to playlist first, so this compares the
                // service list with the loaded one; a service holding a different playlist returns
                // here and keeps its own.
                if (!svcPlaylist.isIdenticalTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loadPlaylist)) return;

                    // Trusts the service's own index only when the loaded list holds the item the
                    // service reports as current there. Otherwise the current item is looked up in
                    // the loaded list, first as an item and then by uri. If neither finds it, the
                    // index stays at -1.
                    int selectedPosition = svcPlaylist.getCurrentIndex();
                    if (selectedPosition == -1 ||
                        !AudioItem.areSameTrack(loadPlaylist.getItem(selectedPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedPosition = loadPlaylist.indexOf(item);
                            if (selectedPosition == -1) selectedPosition = loadPlaylist.indexOfUrl(item.url);
                        } else {
                            selectedPosition = -1;
                        }
                    }
                    if (loadPlaylist.isValidIndex(selectedPosition)) loadPlaylist.setCurrentIndex(selectedPosition);
                }

                // The loaded list takes the service's playback state, for example Paused, so rows
                // and controls match what the service is doing.
                loadPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable with the dimmed tint; SHUFFLE keeps
     * the drawable and takes the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    {
                        int drawableId = R.drawable.ic_shuffle_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        button.setImageDrawable(image);
                        button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    {
                        int drawableId = R.drawable.ic_shuffle_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        button.setImageDrawable(image);
                        button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }
    /**
     * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable with the
     * accent, ALL_TRACKS the plain drawable with the accent; the later SRC_IN call replaces the
     * colorPrimary filter set just before it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    {
                        int drawableId = R.drawable.ic_repeat_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        icon.setImageDrawable(image);
                        icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK:
                    {
                        int drawableId = R.drawable.ic_repeat_one_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        icon.setImageDrawable(image);
                        icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS:
                    {
                        int drawableId = R.drawable.ic_repeat_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        icon.setImageDrawable(image);
                        icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                        icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    {
                        int drawableId = R.drawable.ic_repeat_black_24dp;
                        Drawable image = getResources().getDrawable(drawableId);
                        icon.setImageDrawable(image);
                        icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their view up once and keep it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so state saving and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Leaves the time visible after stopping; runs only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them unless this playlist
     * is the active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets the bar and time and blanks the title, unless the title
                    // already reads no_track; every state change then redraws the rows.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a text arriving while the service is stopped
                // blanks the title unless it already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService outcomes; neither branch acts, so the
     * outcome changes nothing on this screen.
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
     * Takes lists the manager has loaded or expanded, carries the current modes onto them, hands
     * them to the service and redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean wasPlaying;
            if ("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no playlist or
                // holds the same one as the list being replaced.
                wasPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();


                Playlist loadPlaylist = Audio459402_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    // Modes from preferences override those stored with the loaded list, so a load
                    // never changes the user's setting.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Saved again so the list is stored with the modes just applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();


                Playlist loadPlaylist = Audio459402_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio459402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant; only an expanding
                    // error changes the screen, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            // A new sync starts only when none is running, so repeated LOADED broadcasts do not
            // run syncs side by side.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                loadTask = new CacheSyncTask();
                loadTask.activity = Audio459402.this;
                loadTask.execute();
            }
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null whenever the receiver is not registered; onStart and onStop test it for that.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
