/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar). Playback runs through a bound AudioService, and downloads run
 * through AudioCacheService, which is both started and bound. The track list is either built
 * directly from string-array resources or, when Playlist.isExpandable says so, requested from
 * Audio461569_PlaylistManager, which hands the result over through its static current playlist and
 * a local broadcast. onStart binds the services and registers local receivers that keep the seek
 * bar, title, buttons and row states in step with the player and the cache, and onStop undoes
 * this. Shuffle and repeat modes are stored in SharedPreferences and applied to the playlist, the
 * service and the indicators together, while each row's context menu offers track info, sharing,
 * setting a system sound and cache actions.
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
 * Receives clicks from the control-bar buttons through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu; all three work on
 * the shared playlist and audioService fields.
 */
public class Audio461569 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;

    /////////////////////////////////////////////////////////////////////////////////////////
    // MivorioActivity Overrides
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one ParentChecker is shared by every instance of this screen; isParentReachable
     * passes it this activity and the fixed key "material" each time it is asked.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the parent list
        // needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461569_activity_title);
    }

    /**
     * Overridden with an empty body and no super call, so leaving the screen by choice triggers
     * nothing in this class.
     */
    @Override
    protected void onUserLeaveHint () {
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // UI
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialogs. DIALOG_GET_INFO is the progress dialog whose preparation starts
     * the metadata fetch, and DIALOG_TRACK_INFO is the result dialog filled from the track fields
     * below; both go through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;

    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop; the null check is what lets onStart register again after a stop and keeps a
     * second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one CacheStatusTask runs at a time: the cache LOADED broadcast starts a new one only
     * when this is null or finished, and onStop cancels and clears it.
     */
    private CacheStatusTask cacheTask;

    /**
     * Inflated in onCreateDialog for the track info dialog; onSaveInstanceState reads the scroll
     * position of its scroll view while that dialog is open.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo or a metadata listener fills them,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation. A null or empty value hides that section, and trackInfoScrollY is reset to 0 for
     * each new result.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
     * as a parcelable so onCreate can tell a fetch was under way, and it is cleared when a result
     * arrives, on failure or cancel, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running, if any. onDestroy and the progress dialog's cancel listener
     * cancel it, and each result path sets it back to null.
     */
    MetadataTask activeTask;
    /**
     * Address compared by isNewTrack: a live item whose url equals this is shown from what is
     * already known instead of starting a fresh Shoutcast fetch. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is loaded and expanded through Audio461569_PlaylistManager instead
     * of being built directly from resources; only then do onRestart and onStop run the manager's
     * load, expand and save paths.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once a playlist and the service are both ready; each path that
     * acts on it clears it afterwards.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the screen is being retained across a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null until onCreateOptionsMenu runs or when the menu has
     * no refresh item. showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a showRefreshItem call made before refreshItem existed, so
     * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item is
     * kept in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter and handed to AudioService. It may be replaced by the
     * manager's list after a load or expand, or by the service's own copy when the service
     * connects already holding the same playlist.
     */
    private Playlist playlist;

    private MetadataLoader pendingTask;

    /**
     * seekBar and titleView are dropped in onStop and looked up again by updateSeekBar and
     * setTrackTitle, while playButton and pauseButton are looked up lazily once and kept.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461569_activity_title);
        // The control bar is inflated from a stub into the layout, and a stub that inflates
        // nothing is hidden. The button lookups below only find their views after this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // Let the inflated layout keep its own ID.
            stub.setInflatedId(View.NO_ID);
            View viewStubLayout = stub.inflate();
            if (viewStubLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and kept; updatePlayPauseButtons uses the same lazy
        // lookup, so either method may run first.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: this view is dereferenced here and by several
        // handlers below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance if changes in content do not change layout size of RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appAccentColor starts at -1, so the accent color is read once per instance; it is used
        // only as an argument to AppUtils.getAppName in the two share fallbacks.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }
        // Becomes true when a metadata fetch was pending at save time; it forces the playlist load
        // below to ignore the list's age so the pending item can be resolved.
        boolean onShowProgress = false;
        if (savedInstanceState != null) {
            // Restore state that was saved during a screen orientation change
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                onShowProgress = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461569_PlaylistManager.getCurrentPlaylist();
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is restored first so setTrackTitle writes it back to the title view.
            // updateSeekBar later replaces it only when it is null or the no-track text, or when
            // no service is playing this playlist.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these lets onCreateOptionsMenu rebuild the refresh item and replay a
            // progress request from before the recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated screen does not replay the
        // auto-play request. -1 means none, and the index is consumed in onServiceConnected or
        // refreshPlaylistAdapter.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, the playlist is either requested from it (expandable case) or
        // built here from the four string arrays. When the manager is busy, its later broadcast
        // delivers the list instead.
        if (!Audio461569_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461569_track_types,
                    R.array.Audio461569_track_files);
            if (playlistExpandable) {
                // Make sure the refresh button is visible so the user can expand the
                // playlist manually.
                needRefreshAction = true;
                // The chosen age goes out as the MAX_AGE_MILLISECS extra of the load intent. The
                // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
                // latter starts an expansion.
                long secondsSinceModified = showingTrackInfo || onShowProgress
                        ? 0  // 0 causes the playlist to load regardless of when it was created.
                        : 24*60*60*1000;  // 86,400,000 mSec = 1 day
                loadPlaylist(secondsSinceModified);
            } else {
                // Built synchronously: the expander reads files, titles, descriptions and types
                // from the arrays, takes the stored shuffle and repeat modes and uses the class
                // name as playlist id, so the adapter can be filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461569/playlist_46";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio461569_track_files,
                        R.array.Audio461569_track_titles,
                        R.array.Audio461569_track_descriptions,
                        R.array.Audio461569_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Expandability is recomputed here only on a fresh start; after recreation, the saved
            // PlaylistIsExpandable and NeedRefreshAction values already apply.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461569_track_types, R.array.Audio461569_track_files);
            }

            // An expansion that is still running shows the refresh progress. If the menu is not
            // built yet, the request is kept for onCreateOptionsMenu.
            if (Audio461569_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Audio playback must be associated with media playback stream, not notification sound stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again with a definite color.
        applyToolbarColors(-1);
    }

    int appAccentColor = -1;

    // -1 means: take the text color from the toolbar theme.
    private void applyToolbarColors(int toolbarTextColor) {
        // When the theme attribute does not resolve (id 0), themeColor keeps its previous value,
        // which is initially the field default, so a repeated call with -1 changes nothing.
        if (toolbarTextColor == -1) {
            int toolbarTextColorRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextColorRes != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTextColorRes));
            }
        } else {
            themeColor = toolbarTextColor;
        }

        // accentColor starts equal to themeColor and becomes a muted version of it only when the
        // toolbar theme resolves. Shuffle and repeat use it for their inactive look, and the other
        // controls and time texts use themeColor.
        accentColor = themeColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Tints for the control bar: themeColor for active controls and text, and accentColor for
     * inactive shuffle and repeat states. Both keep these initial values until applyToolbarColors
     * resolves a theme color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last swatch color applied to the control bar background; it stays 0 until a swatch other
     * than -1 arrives.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    private static String getEventName() {
        // Lowercases the fixed text and appends the suffix, giving "audio_event" on every call.
        return "Audio".toLowerCase() + "_event";
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle
    /////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////
    // Service binding variables
    ////////////////////////////////

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained from the binder in onServiceConnected and kept after a disconnect; it is cleared in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The service is read from the binder's reference, which may be empty, so the later steps
     * check for null. If the service holds the same playlist, its copy is adopted. If it has no
     * list, ours is handed over. A different non-empty list is left in place, and pending
     * auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it is playing the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // The intent's auto-play index wins over playFirstPending, and both are cleared,
                // so one connection starts at most one track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn even when no playlist was available, from the stored
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On each connection, cacheBound is set, the shared cache file is selected and then this
     * screen's own file name is passed to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461569_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    ////////////////////////////////
    // Permission handling variables
    ////////////////////////////////

    // Context menu groups; the sound groups double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Every entry added in onCreateItemContextMenu uses one of these as its group and the track
     * position as its item id, which is how onContextItemSelected recovers both the action and the
     * track.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE_CACHED_COPIES = 18;
    private static final int MENU_GROUP_REMOVE_CACHE_ITEM = 19;

    /**
     * Request code for the system write-settings screen; it is matched in onActivityResult.
     */
    private static final int ACTIVITY_SETTINGS_REQUEST = 50;
    /**
     * The sound request waiting on a permission or settings screen: the group code and the track
     * position. -1 in both means nothing is pending, and the two are always set together and
     * cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused by showToast, so rapid mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    private int lastRotation = -1;
    /**
     * Track to start once the service and a playlist are ready, taken from the AutoPlayTrack
     * extra; -1 means none.
     */
    private int autoPlayIndex = -1;

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to our service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is raised before bindService so a repeated onStart during the
            // connection does not bind a second time.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service connected yet, this shows the idle state: a disabled seek bar, 0:00
        // times and the no-track title.
        updateSeekBar();

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
    protected void onRestart(){
        super.onRestart();

        // Only expandable playlists refresh here. The manager's stored status decides: EXPANDED
        // runs a fresh expansion, SAVED reloads the saved list with a one-day age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461569_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long secondsSinceModified = 24*60*60*1000;  // 86,400,000 mSec = 1 day
                loadPlaylist(secondsSinceModified);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving the scroll position on every pause lets refreshPlaylistAdapter scroll back to it
        // when the list is rebuilt.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // here asks the manager to save when it ends.
        if (playlistExpandable && !Audio461569_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A task cancelled this way gets onCancelled instead of onPostExecute, so no repaint
        // follows after the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind still in progress as well as a completed one.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so that the next updateSeekBar and setTrackTitle calls look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();

        // Because the cache service was also started with startService, unbinding here does not
        // stop it.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancel a running track info task so it does not call back into a dead activity.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        // The pending item and service reference are released with the screen, and the blinker is
        // stopped before super.onDestroy.
        pendingItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save our state for config changes.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is open. When it is closed, no
        // position is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Options Menu and Playlist
    /////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // The manager is started with the application context and the EXPAND action. The expander
        // playlist set as its current list carries the file name, modes and id, and the resource
        // ids of the four arrays travel as extras. The result arrives as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461569_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461569/playlist_46";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio461569_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461569_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461569_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461569_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461569_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461569_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Make sure the refresh button is visible
        showRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461569);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by saveListState.
        restoreListIndex();

        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Example: autoPlayIndex 2 with the service paused on this same playlist plays nothing,
        // but the index is still reset to -1, so the request is not retried.
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            if (autoPlayIndex >= 0) {
                Playlist playlistServiceList = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(playlistServiceList);
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                Playlist playlistServiceList = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(playlistServiceList);
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here; playFirstPending is already false in
                // that case.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so no track is started for them.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The playlist's current index moves first, even when the steps below bail out because the
        // item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter, or an index with no item, ends the call.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) return;

        if (audioService == null) return;

        // The whole playlist is handed over, and playback is requested by starting the service
        // with the play action and TRACK_INDEX, which works whether or not the service is bound
        // yet.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartPending(false);
        Intent bindAnyway = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        bindAnyway.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
        startService(bindAnyway);

        // Dropping titleView makes the next setTrackTitle look the view up again.
        titleView = null;

        // When not bound yet, the same intent is used to bind, so onServiceConnected refreshes the
        // controls; when bound, the seek bar is refreshed at once.
        if (!serviceBound ) {
            serviceBinding = true;
            bindService(bindAnyway, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shuffle and repeat are stored in this named private file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service and the playlist, shown on the indicator and stored by
     * enum name with a synchronous commit. Menu calls pass a null label, so only the control-bar
     * button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Turning shuffle on reshuffles this playlist, then the service's list, except when
     * isIdenticalTo reports that the service list matches this one, so a list already reshuffled
     * above is not reshuffled again. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                audioList.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!audioList.isIdenticalTo(playlist)) {
                            audioList.shuffle();
                        }
                    } else {
                        audioList.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    // The stored preference wins; without one, the playlist and then the service decide.

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref supplies OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatPref();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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

    /**
     * The stored text must be a RepeatMode name; Enum.valueOf throws IllegalArgumentException for
     * anything else.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same rule under the PLAYLIST_MODE key: the default is SEQUENTIAL, and a stored text that is
     * not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Defaults to row 0 when no position was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The playback state and current track index are
     * saved alongside when a playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////
    // Options Menu
    ///////////////////////////////////

    private boolean shareMenuEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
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
        // The refresh item is kept only when needRefreshAction is set. Keeping its reference lets
        // a progress request made before the menu existed be replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes: any shuffle mode other than SEQUENTIAL
     * checks the on entry, and each repeat mode checks its own entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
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
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // No jump to a current track happens here; the item only shows the no-current-track
            // toast.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Repeat changes need a playlist; without one, result stays false and the base class
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle entries leave result false, so the base class also receives them after
            // the mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistAdapter can restore it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The share text is built from what the service is playing: the now-playing text
            // wrapped in listening_to, unless it equals the no-track string, then the item's url
            // if it is shareable. Without a loaded track, the playlist's current item is described
            // instead.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }

                if (text.length() == 0) {
                    // Falls back to the app's name wrapped in listening_to when nothing else
                    // produced text.
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }

                Intent share =  new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                result = true;
                break;
            }
            // Stop reaches the service as a start command with its stop action. Without a service
            // nothing happens, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's list is the same playlist as this screen's; the
     * service receiver, seek bar, buttons and prev/next routing depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////////
    // Context Menu
    ////////////////////////////////////////////////////////////////////

    private boolean ringtoneEnabled = false;
    /**
     * With the values set here, the ringtone, notification and alarm entries are never added,
     * while sharing is offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled  = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a position the playlist does not hold.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, checked by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
        // Only one kind of cache entry appears: delete when cached, cancel while queued or
        // downloading, and otherwise download-and-play plus download. Without a bound cache
        // service the state counts as NONE, so the download pair is offered.
        if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
            CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
                menu.add(MENU_GROUP_REMOVE_CACHE_ITEM, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set when the menu was built; -1 is passed to the
        // base class.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Showing the progress dialog starts the fetch, because onPrepareDialog reads
            // pendingItem and launches the matching task.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Changing a system sound needs the write-settings grant first. Once it is granted,
            // setSoundWithPermission also checks storage permission before the sound is set.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                // The cache service starts playback through the pending intent once the file is ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // The play intent names the track position, player type 0, the playlist
                        // id, the manager's action prefix and the title when present, and carries
                        // a PendingIntent that reloads the saved playlist. Each PendingIntent gets
                        // its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        final Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461569_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        // Make sure the playlist is re-loaded when this track is played.
                        Intent loadIntent = Audio461569_PlaylistManager.createLoadIntent(this, "Audio461569_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplay != null) {
                            // With the cache service bound, the download is queued directly with
                            // autoplay. Otherwise the service is started with a DOWNLOAD intent
                            // carrying the same url and autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, autoplay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplay);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else  {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, through the bound service or through a DOWNLOAD
            // start intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it, the selection is ignored.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // The play and stream entries are handled identically, by playTrack.
            case MENU_GROUP_PLAY: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_STREAM: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; any other row is ignored.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // The saved progress for the track's url is set to 0, and if it is the current track
            // of this playlist in the service, playback also seeks to 0. The rows are repainted
            // only when something was reset.
            case MENU_GROUP_DELETE_CACHED_COPIES: {
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // A cached file is deleted through the bound service, or through a DELETE start intent
            // when the service is not bound.
            case MENU_GROUP_REMOVE_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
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
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including those whose conditions failed, reports the selection as
        // consumed.
        return true;
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing system settings, so the
     * check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request before asking. A positive answer opens the system screen for this
     * package, and onActivityResult resumes from the stored pair; a negative answer or a cancel
     * clears it.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, ACTIVITY_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Records the request first, because the permission callback reads only the stored track
     * position. Without storage permission, a rationale dialog or a direct request follows. With
     * it, the group code is mapped to a RingtoneManager type and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check if write external storage permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog with positive button to request permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE :
                                // The rationale path reuses pendingRequestCode as the request
                                // code, so onRequestPermissionsResult matches it to the same sound
                                // group.
                                ActivityCompat.requestPermissions(Audio461569.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, dialogClickListener, cancelListener);

            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have the permission, just go set the sound.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; its callbacks tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Matches the request code against the three sound groups and sets the sound only when the
     * first result is granted. The pending pair is cleared for every code, including those handed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called with a Shoutcast result or an empty one. The task and pending item are cleared at
     * once, and the dialog work is posted to the main-thread handler. Without metadata, only the
     * item title is shown; with it, the song title follows after two line separators, and a
     * five-line block covers status, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata si) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GET_INFO);
                                 if (si == null || si == ShoutcastMetadata.empty()) {
                                     trackTitle = audioItem.title;
                                     trackShoutcast = "";
                                 } else {
                                     String lineSeparator = System.getProperty("line.separator");
                                     if (si.getSongTitle().length() > 0) {
                                         trackTitle = audioItem.title + lineSeparator + lineSeparator + si.getSongTitle();
                                     } else {
                                         trackTitle = audioItem.title;
                                     }
                                     // A nonzero status is reported with the online text and zero
                                     // with the offline text.
                                     trackShoutcast = getString(si.status != 0x0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                             + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSeparator
                                             + getString(R.string.metadata_peak_listeners, si.peakListeners)  + lineSeparator
                                             + getString(R.string.metadata_max_listeners, si.maxListeners) + lineSeparator
                                             + getString(R.string.metadata_bitrate, si.bitrate);
                                 }
                                 // Fields a Shoutcast result does not supply are blanked, so a
                                 // previous track's values are not shown.
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackYear = "";
                                 trackDescription = audioItem.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isNewTrack(audioItem.url);
                             }
                         }
            );
        }
    }

    // False for null and for the address whose info page last failed.
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a fresh one. With no task running, nothing is done
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    // Fills in the track info dialog, or starts fetching the info for the progress dialog.
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Rendering happens on every showDialog. Each of artist, album, year, Shoutcast
                // and description shows its heading, divider and text only when the value is
                // non-empty and hides all three otherwise; a missing title shows the no-title
                // text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after the dialog has
                            // laid out its text, so the restored position is not lost to layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case DIALOG_GET_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use a ShoutcastMetadataTask unless isNewTrack rejects the url;
                    // the listener passes the result straight to showTrackInfo.
                    if (audioItem.streamType.isLive()) {
                        if (isNewTrack(audioItem.url)) {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata si) {
                                    showTrackInfo(audioItem, si);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            activeTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            // This address failed before; show what we already know.
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        // For non-live items, the listener takes title, artist, album and year
                        // from the metadata, clears the task state and posts the switch to the
                        // info dialog; an empty title falls back to the item's title.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                final String title = metadata.getTitle(), artist = metadata.getArtist(), album = metadata.getAlbum(), year = metadata.getYear();
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(DIALOG_GET_INFO);
                                                         trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                                         trackArtist = artist;
                                                         trackAlbum = album;
                                                         trackYear = year;
                                                         trackShoutcast = "";
                                                         trackDescription = audioItem.description;
                                                         trackInfoScrollY = 0;
                                                         showingTrackInfo = true;
                                                         showDialog(DIALOG_TRACK_INFO);
                                                     }
                                                 });
                                }
                            }
                        };
                        // Assets are opened from the app package, with the playlist folder as a
                        // prefix when it is set and non-empty. Example: folder "tracks" and url
                        // "a.mp3" open "tracks/a.mp3", while a null or empty folder opens "a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            activeTask = task;

                            try {
                                String src = audioItem.url;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String file = folder != null && !"".equals(folder) ? folder + "/" + src : src;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(DIALOG_GET_INFO);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            // Any other item is read from its url by a RemoteMetadataTask.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            activeTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_INFO);
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    // Result of the system "modify system settings" screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the grant is now present and a request is pending, the request resumes through
        // setSoundWithPermission, which then checks storage permission; otherwise the pending pair
        // is dropped.
        if (requestCode == ACTIVITY_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Devices without telephony report PHONE_TYPE_NONE.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and for ringtones a phone radio; each failure shows its own toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int position, int type) {
        boolean stored = isStorageMounted();
        if (stored) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers in this class pass only the three RingtoneManager types mapped here; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeLabel = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and every other state fail the check.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a title, the url alone is used. With one, the available album, artist and year are
     * appended in brackets, comma-separated and in that order, then the url when it is shareable.
     * Example: title Song, album Live, artist Band and no year give "Song (Live, Band)". The
     * result is always wrapped in listening_to, even when empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;

        // First, see if we can return a more descriptive title using available metadata
        text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                if (audioItem.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                // Play hands the playlist to the service and starts it with the play action at the
                // playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent bindAnyway = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                bindAnyway.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                bindAnyway.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(bindAnyway);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // Previous and next go to the service only when it is playing this playlist; otherwise
            // only this list's current index moves and the rows repaint.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            final Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared against
     * the no-track text to decide when the title is replaced or cleared.
     */
    private String statusText;

    /**
     * With a menu item present, the refresh action view is expanded now; without one, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any remembered request either way.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, since onStop drops it. When no service is playing
     * this playlist, the bar is disabled, times read 0:00, the title shows no track, blinking
     * stops and rows repaint. Otherwise the range is the duration, -1 values show 0:00, and the
     * updater is scheduled 1000 ms ahead while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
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
                // User drags seek the service only while it plays this playlist, and the time text
                // follows the drag either way; programmatic progress changes are ignored through
                // fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved list. The result comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long secondsSinceModified) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.action.LOAD", null, this, Audio461569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461569_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", secondsSinceModified);
        startService(intent);
    }

    private void savePlaylist() {
        // The list to save is passed through the manager's static current playlist, which is set
        // before the service is started.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.action.SAVE", null, this, Audio461569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461569_playlist.json");
        Audio461569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while this playlist is the one playing
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // After this method, exactly one of the play and pause buttons is visible, whenever both
        // views exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value, shows the shuffle icon in accentColor; SHUFFLE only
     * switches the tint to themeColor and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both ending in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // BlinkTimer callback to make position view blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the position view between visible and invisible; ticks do nothing
            // until setCurrentTimeText has found the view.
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
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // Looked up once and cached; when the view is missing, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean blinkVisible = false;

    // Stops the blinking and leaves the position view visible.
    private void stopBlink() {
        if (blinker != null) {
            // Nothing is stopped until the position view has been found, since the blinker only
            // changes that view.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created along with the activity on the main thread, so runnables posted to it update dialogs
     * and fields there.
     */
    private final Handler handler = new Handler();

    private ProgressUpdater progressUpdater = new ProgressUpdater();

    // Progress Updater callback for updating the seek bar when it is playing
    private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing, and stops
            // rescheduling once it does not; a -1 position shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists in the cache
     * directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a list. The index repair below is skipped when the
        // service list isIdenticalTo this screen's playlist; the receivers assign the new list to
        // playlist before calling, so that check compares against the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service list for another playlist ends the call, and the service keeps its
                    // own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if the new list's item at that
                    // index is the item the player actually has. Otherwise the new list is
                    // searched, first by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Worked case: the service index is 3, but the new list's item 3 differs from
                    // the playing item. The playing item is found at 5 in the new list, so 5
                    // becomes current. If it is not found, index stays -1 and the current index is
                    // left alone.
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
                // The new list takes the service's playback state, so its rows show the player's
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Handles broadcast events fired by the PlaylistManager service to notify us
    // when the status of the playlist changes
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no list or holds this same playlist, and
                // it can only be true when a service is present.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isPlaying = (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist));
                }
                // Remember the last user choices for shuffle and repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager publishes its result through its static current playlist. The modes
                // are captured before playlist is replaced because getRepeatMode and
                // getShuffleMode can fall back on it.
                Playlist managerPlaylist = Audio461569_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio461569.this.playlist = managerPlaylist;
                    Audio461569.this.playlist.repeatMode = repeat;
                    Audio461569.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Audio461569.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the captured modes applied, is written back through
                    // savePlaylist.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio461569.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding it from the array
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist playlistServiceList = audioService.getPlaylist();
                    isPlaying = (playlistServiceList == null || playlistServiceList.isSamePlaylist(playlist));
                }
                // Remember the last user choices for shuffle and repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist managerPlaylist = Audio461569_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio461569.this.playlist = managerPlaylist;
                    Audio461569.this.playlist.repeatMode = repeat;
                    Audio461569.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Audio461569.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(Audio461569.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not the manager had a list.
                hideRefreshItem();
            } else if ("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev704580.app868486.Audio461569.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by ending the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Runs on the main thread. Do not run a background thread in here
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so these
            // controls only reflect this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the position and buttons and blanks the title, unless the
                    // title already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing already shows the pause button, with the position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the position blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Update the record views by repainting them immediately
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the position extra is missing, and is ignored until
                    // updateSeekBar has found the seek bar.
                    int resultData = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(resultData);
                    setCurrentTimeText(TimeFormatter.format(resultData));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track text; while the player is stopped, a real title
                // that is being shown is blanked instead of replaced.
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title of a stopped track.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * A LOADED broadcast starts a CacheStatusTask unless one is still running; every cache
     * broadcast, including DOWNLOADED and DELETED, repaints the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Runs on the main thread. Do not run a background thread in here
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheStatusTask();
                cacheTask.activity = Audio461569.this;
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

    //////////////////////////////////////////////////////////////////////////////////////
    // Cache Receiver
    //////////////////////////////////////////////////////////////////////////////////////

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist, cache service and
         * audio service through it.
         */
        Audio461569 activity;

        /**
         * Runs on the main thread after a pass that was not cancelled, and repaints only when the
         * pass changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread over every playlist track the cache service knows, stopping
         * early when cancelled, and reports whether any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With file checks off, cachedFileExists is never consulted, so every downloaded
                // flag is cleared and each DOWNLOADED state goes back to NONE.
                boolean checkFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, an empty item is compared instead,
                    // so no track counts as current.
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem current = activity.playlist.getItem(index);
                        if (current != null) {
                            String uri = current.url;
                            boolean isCurrent = current.isSameTrack(audioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when its file is found. A
                                // DOWNLOADED state without the flag gets the flag back if the file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A PLAYING or STREAMING state left on a track that is no
                                // longer current becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.streamType.isLive()) {
                                        activity.cacheService.download(current.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. In any other player state the
                            // track is left as is and the loop moves on.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled with the files, and no track counts as playing.
                    int count = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem current = activity.playlist.getItem(index);
                        if (current != null) {
                            String uri = current.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // Boxed into the Boolean that onPostExecute unboxes.
            return modified;
        }

        @Override
        protected final void onCancelled() {}
    }
}
