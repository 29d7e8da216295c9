/*
 * Shows a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback, downloading and ringtone setting for those tracks. Between onStart and onStop the
 * screen binds to AudioService for playback and to AudioCacheService for downloads. It asks
 * Audio461319_PlaylistManager by intent to load, expand or save the list, and learns the outcome
 * through local broadcasts that the inner receivers handle. The `playlist` field is the shared
 * hub: the manager hands lists over through its static current playlist, and after binding the
 * activity may adopt the service's own list instance so that index and state stay in step. Track
 * details come from background metadata tasks that fill a managed dialog, and context actions that
 * need system permissions wait in a pending request and row pair.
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
import com.mivorio.dev704580.app868486.CacheItem.CacheState;
import com.mivorio.dev704580.app868486.Playlist.AdvanceReason;
import com.mivorio.dev704580.app868486.Playlist.LoadMode;
import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;
import com.mivorio.dev704580.app868486.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev704580.app868486.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the row-click and the
 * context-menu listener handed to PlaylistAdapter, so taps on rows and buttons all end up in this
 * class's handlers.
 */
public class Audio461319 extends MivorioActivity implements
        View.OnClickListener,
        ItemClickListener,
        ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background color last applied to the music controls bar; onToolbarSwatchReady stores it only
     * when a real swatch, not -1, arrives.
     */
    private int swatchColor;
    /**
     * Builds the analytics event name by lowercasing "Audio" and adding a suffix, which gives
     * "audio_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase()).append("_event");
        return sb.toString();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Names of classes that may act as this screen's parent, read from a string array resource
     * instead of being written into the code.
     */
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
        return getString(R.string.Audio461319_activity_title);
    }

    /**
     * -1 means the color has not been read yet. onCreate fills it once from
     * AppUtils.getAccentColor, and the share paths pass it to AppUtils.getAppName when they build
     * fallback text.
     */
    int appAccentColor = -1;
    /**
     * Last text written through setTrackTitle, kept even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether the title
     * may be overwritten or cleared.
     */
    private String statusText;
    @Override
    protected void setContentView() {
        // audio_main must contain R.id.recycler, because onCreate configures that view without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcast;
    /**
     * Set to true when the framework asks for a non-configuration instance during a
     * configuration-change restart, and reset to false in the next onPause.
     */
    private boolean retainingConfig;

    // Service interface
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop after it is unregistered. Null
     * therefore means no registration is active, and onStart may register a fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection callback until onStop or a disconnect. onStart starts and
     * binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Callers that need it check for null, and several
     * actions then send an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private MetadataLoader cacheHelper;
    /**
     * Follows the same pattern as audioReceiver (registered in onStart, null after onStop) and
     * receives the ringtone service's result broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
     * with the same lifecycle as the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The track list. The first refreshPlaylistView call creates its adapter, and later calls
     * reuse the adapter and only swap the playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created lazily by showMessage and reused, so a new message replaces the text of the one
     * toast instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls, the title and time texts, and for a shuffle or repeat indicator
     * that is switched on. applyToolbarColors recalculates it from the toolbar theme or from a
     * supplied color.
     */
    private int primaryColor = -536870913;
    /**
     * Muted tint derived from primaryColor, used for the shuffle and repeat indicators while they
     * are off.
     */
    private int secondaryColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only between onServiceConnected and onStop or a disconnect. Together with bindPending
     * it keeps onStart and playTrack from binding while a binding exists.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. onStop unbinds when either flag is
     * set, so a bind whose connection has not arrived yet is still released.
     */
    private boolean bindPending = false;
    /**
     * Gates the ringtone, notification and alarm context entries. The initial values turn those
     * three off and sharing on. onCreateItemContextMenu and onContextItemSelected both check these
     * flags, so an entry cannot be acted on while its flag is false.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    /**
     * When true, the share item is pinned to the toolbar with its icon. When false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareMenu = true;
    /**
     * The refresh menu item while the menu contains it, otherwise null. startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner that was made before the menu existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is saved across
     * recreation.
     */
    private boolean spinnerPending;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Phase of the blinking current-time text. Each blink tick shows the text when this is true,
     * hides it when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from metadata callbacks touch the views there.
     */
    private final Handler handler = new Handler();
    /**
     * Background pass that reconciles cache records with files on disk and with player state. The
     * cache LOADED broadcast starts it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, taken from the
     * "AutoPlayTrack" extra of a fresh launch. -1 means none. refreshPlaylistView and
     * onServiceConnected each reset it to -1 after acting on it.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to start track 0 once the list and service are ready. onCreate sets it to false, and
     * the autoplay paths clear it after acting.
     */
    private boolean playFirstOnLoad;
    /**
     * Whether the track list is built by the playlist manager (loaded, expanded and saved as JSON)
     * instead of directly from resource arrays. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Wires up the controls and the list and restores saved state. It then gets a playlist in one
     * of three ways: wait for a manager job already running, load a saved expandable list, or
     * build a fixed list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461319_activity_title);

        // The music controls come from a stub. With NO_ID as the inflated id, the inflated root
        // keeps whatever id its own layout gives it. If inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsViewStub
                = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached in fields from an earlier lookup. Every control sends
        // its clicks to onClick, which tells them apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // Tells the loading branch below whether a pending track info lookup came back from saved
        // state.
        boolean trackInfoItemRestored = false;
        // Restores the keys that onSaveInstanceState writes, under the same names.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");  // retrieve the item we are waiting for, if any
            trackInfoItemRestored = trackInfoItem != null;
            if (trackInfoItem != null) {
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461319_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is pushed back into the title view, which also refreshes statusText.
            if (statusText != null){
                setTrackTitle(statusText);
            }
            // A spinner requested before recreation is started again by onCreateOptionsMenu when
            // the menu is built.
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        // Launch extras are read only on a fresh start, so a recreated screen does not request the
        // same autoplay a second time.
        if (i != null && savedInstanceState == null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // When the manager is already loading or expanding, no new request is sent, and the result
        // arrives later as a broadcast. The flags are computed here only on a fresh start because
        // recreation restores them. The spinner is shown again if an expand is in progress.
        if (Audio461319_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461319_track_types,
                        R.array.Audio461319_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio461319_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Playlist.isExpandable judges from the track type and file arrays whether the list
            // needs the manager. Such a list is loaded asynchronously, and the refresh item is
            // offered.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461319_track_types,
                    R.array.Audio461319_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to a day old, unless track info is being restored.
                loadPlaylist(
                        (showingTrackInfo || trackInfoItemRestored)
                                ? 0
                                : 1000 * 60 * 60 * 24
                );
            } else {
                // A plain list is built synchronously from the four resource arrays with the saved
                // shuffle and repeat modes. It takes this class's name as its playlist id and is
                // shown at once.
                PlaylistExpander playlistExpander
                        = new PlaylistExpander(this);
                playlistExpander.fileName = "Audio461319/playlist_20";
                PlaylistExpander tracksExpander = playlistExpander
                        .fromResources(this,
                                R.array.Audio461319_track_files,
                                R.array.Audio461319_track_titles,
                                R.array.Audio461319_track_descriptions,
                                R.array.Audio461319_track_types);
                tracksExpander.loadMode = LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme instead of from
        // a given color.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from color, or from the toolbar theme's control color when color is -1. It
     * then derives secondaryColor from primaryColor and tints every control. If the theme
     * attribute resolves to 0 and color is -1, primaryColor keeps its previous value.
     */
    private void applyToolbarColors (int color) {
        int accentColor;
        if (color == -1) {
            int defaultTheme
                    = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(
                        ThemeUtils.createThemedContext(this, defaultTheme));
            }
        } else {
            // set the primary color as given
            primaryColor = color;
        }

        // The accent starts equal to primaryColor, so without a toolbar theme the indicators get
        // the same tint as the main controls.
        accentColor = primaryColor;
        int toolbarTheme
                = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        secondaryColor = accentColor;
        // The main controls and the title and time texts get primaryColor with SRC_IN, which keeps
        // each icon's shape and replaces its color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView
                = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView
                = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in secondaryColor. updateShuffleIndicator and updateRepeatIndicator
        // later switch an active indicator to primaryColor.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView
                    .setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView
                    .setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView
                = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives the palette swatch and the toolbar color. A swatch of -1 means none, so the
     * controls bar keeps its background while the colors are still reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * Binds both services and registers the four local receivers. onStop undoes each step, and
     * most steps are guarded by a flag or a null check.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // bindPending is raised before bindService is called, so playTrack and a later onStart
            // see that a bind is in flight.
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev704580.app868486.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type extra is 0 here, as in the play intents built elsewhere in this
            // class.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts stay inside the app process. The filter covers the cache's loaded,
        // downloaded and deleted events, which all lead to the same redraw.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Playback broadcasts are registered for state, now-playing text, position, track change
        // and error. AudioServiceReceiver ignores all of them unless this screen's list is the one
        // playing.
        if (audioReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's results arrive here, including PLAYLIST_NOT_LOADED, which leads to an
        // expand.
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference exists. On the first start there is
        // none, so the no-track state shows until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * When the screen returns from being stopped, an expandable list is reconciled with the
     * manager. If the manager last finished an expand, expansion is requested again. If it last
     * saved, the saved file is reloaded with a one-day limit. Any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status
                    = Audio461319_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // The row position is stored on each pause so that restoreListPosition can return to it
        // when the list is refreshed.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then releases
     * everything onStart acquired: the sync task, both service bindings and the four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio461319_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes the next setTrackTitle and refreshPlayerUi look them
        // up again. refreshPlayerUi also treats a null title view as a reason to rewrite the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner; spinnerPending is cleared with it.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata lookup still running is cancelled, and the blink timer is stopped, before the
        // activity goes away.
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change, before the
        // superclass returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Remember the showing state.
     */
    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

        // The pending item is stored only while a lookup is waiting, so that onCreate can pick it
        // up again.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the dialog is showing.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo){
            if (trackInfoView != null){
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null){
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady",
                spinnerPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays in the background and
     * to save it as JSON afterwards. The manager first receives a list built without track
     * resources but with this screen's file name, modes and id. The intent then carries the array
     * resource ids. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio461319_PlaylistManager.class);
        PlaylistExpander playlistExpander
                = new PlaylistExpander(this);
        playlistExpander.fileName = "Audio461319/playlist_20";
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Playlist emptyPlaylist = playlistExpander.build();
        Audio461319_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461319_track_files);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461319_track_titles);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461319_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461319_track_types);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                "Audio461319_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, restores the saved scroll row, and starts a pending autoplay
     * once both a list and the service exist. autoPlayIndex takes precedence over playFirstOnLoad.
     * Either one starts only when the service is stopped, or paused on a different playlist; a
     * service paused on this same list, for example, stays paused. Without a service, the request
     * is kept for onServiceConnected.
     */
    private void refreshPlaylistView(){
        if (recyclerView == null){
            return;
        }
        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio461319));
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstOnLoad) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current in the local list. If the adapter has an item there and the service is
     * connected, it hands the list to the service and sends a play intent for that index. Without
     * a service or an item, only the local index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi rewrite the title from the
            // service.
            trackTitleView = null;
            // When no connection exists yet, the play intent also serves as the bind intent, so
            // playback starts and the UI attaches once the service connects.
            if (!serviceBound){
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file. It is separate from the
     * per-activity preferences that restoreListPosition and saveListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev704580.app868486.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Applies the repeat mode to the service, the local list and the indicator, then stores the
     * enum name under REPEAT_MODE; commit writes synchronously. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, reshuffling each one
     * when shuffle is turned on. The service's list is reshuffled only when isIdenticalTo reports
     * that it differs from the local one, so a list shared by both is not shuffled twice. The mode
     * is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist
                = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !currentPlaylist.isIdenticalTo(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Returns the stored mode first. getSavedRepeatMode yields a value whenever preferences are
     * available, because a missing key falls back to OFF. The playlist, service and OFF fallbacks
     * here therefore apply only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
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
     * Uses the same order as getRepeatMode: the stored mode, then the local list, then the
     * service, and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be one of RepeatMode's constant names; valueOf throws
            // IllegalArgumentException for anything else.
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = (RepeatMode.valueOf(repeatModeName));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with the repeat mode, the stored text must name a ShuffleMode constant, or
            // valueOf throws.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), as on
     * an empty list. With a playlist, it also stores the playback state name and the current index
     * in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Builds the options menu according to whether sharing and refreshing are wanted. A spinner
     * requested earlier through startRefreshAnimation is started here, now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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
        // The refresh item stays only for expandable lists. Once it is removed, refreshItem is
        // null, so startRefreshAnimation only records spinnerPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (spinnerPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu is
     * about to show, so changes made with the indicator buttons are reflected. SEQUENTIAL maps to
     * shuffle_mode_off and any other mode to shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default id in case the switch matches no constant.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. browseRequested marks the event as consumed. The shuffle entries
     * leave it false, so those items are also passed to the superclass after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean browseRequested = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the playing track: the service's now-playing text (unless it
                // is empty or the no_track string) wrapped in listening_to, plus the item's url
                // when shareable, joined by a space. Without a loaded track, it describes the
                // local current item. If the text is still empty, listening_to is filled with the
                // app name.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                browseRequested = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                browseRequested = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    browseRequested = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    browseRequested = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    browseRequested = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                browseRequested = true;
                // Stop is sent as an intent with the service's stop action. Nothing happens before
                // the service has connected.
                if (audioService != null) {
                    Intent i
                            = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(i);
                }
                break;

            case R.id.refresh:
                browseRequested = true;
                // The row position is saved before expanding, so refreshPlaylistView, which runs
                // when the expanded list arrives, restores the same scroll row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return browseRequested || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local list exists, and isSamePlaylist matches the
     * local list with the service's list. Most playback UI updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist(){
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row's context menu. Each entry uses its group id as the action code and its item
     * id as the row position, and onContextItemSelected decodes both: 6 is track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, and 11, 12, 13 or 19 are download actions. An invalid
     * position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony, the same test that setRingtone makes.
            if (allowRingtone && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (allowNotification) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (allowAlarm) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (allowShare) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                // With no cache service, the state counts as NONE. A cached file offers deletion,
                // a queued or running download offers cancelling, and any other state offers
                // download-and-play and download-only.
                CacheState state = cacheService != null ? cacheService.getItem(item.url).state : CacheState.NONE;
                if (cacheService != null && cacheService.isCached(item.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action. An id of -1 goes to the
        // superclass, as do unknown groups. Handled groups return true.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // ringtone
            case 1:
                // The write-settings permission is checked first, and once it is held,
                // startStorageAction deals with external storage. Otherwise requestWriteSettings
                // asks the user, and onActivityResult resumes the same request.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        // In startStorageAction and onRequestPermissionsResult, request codes 1, 2
                        // and 3 become ringtone types 1, 2 and 4, the types that
                        // getRingtoneTypeName names.
                        startStorageAction(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            // notification sound
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        startStorageAction(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            // alarm sound
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        startStorageAction(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // share
            case 4:
                // Shares describeItem's text for the row as plain text, or shows a toast when the
                // row or the playlist is missing.
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // track info
            case 6:
                // The item is recorded before the wait dialog is shown, because onPrepareDialog
                // reads trackInfoItem to start the lookup.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;

            // stream
            case 11:
                // Download-and-play builds a PendingIntent that the cache service fires when the
                // file is ready. It carries the track index, the playlist id, the manager's action
                // prefix, the title, and a nested PendingIntent that starts a load of the saved
                // playlist JSON.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.streamType.isLive()) {
                        // Fresh request codes from RequestCodes.next keep each PendingIntent
                        // separate from earlier ones built from an equal intent, which the system
                        // would otherwise reuse.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent
                                = new Intent(
                                "com.mivorio.dev704580.app868486.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYER_TYPE",
                                0);
                        if (audioPlaylist != null) {
                            intent.putExtra(
                                    "com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461319_PlaylistManager.getActionPrefix());
                        // An empty or missing title is left out of the intent.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }

                        Intent loadIntent
                                = Audio461319_PlaylistManager.createLoadIntent(
                                this,
                                "Audio461319_playlist.json");
                        intent.putExtra(
                                "com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );

                        PendingIntent playIntent = PendingIntent
                                .getService(this, requestCode, intent, 0);
                        // A null result means no play PendingIntent could be made, and a toast
                        // reports that the audio service could not be started.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                // Without a bound cache service, the same download is requested by
                                // intent, with AUTOPLAY true and the play PendingIntent attached.
                                Intent i = new Intent(
                                        "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            // cache
            case 12:
                // Download only, using the same test as the menu (downloadable and not live), with
                // no autoplay.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null
                            && playlistItem.isDownloadable()
                            && !playlistItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.url);
                        } else {
                            Intent i = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", playlistItem.url);
                            i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // cancel download
            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.url);
                    }
                }
                break;

            // play
            case 14:
                // Groups 14 and 15 both start the row through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // pause
            case 16:
                // Pause acts only when the row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // stop
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // rewind to start
            case 18:
                // For the row playing in the service, the player seeks to 0 and the stored
                // progress is reset. For any other row, only the stored progress is reset, which
                // needs the cache service. Rows are redrawn only if something changed.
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
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            handled = true;
                        }
                    }

                    if (handled){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // delete cached file
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.url);
                        } else {
                            Intent i = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", playlistItem.url);
                            startService(i);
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
     * Records the request and the row, then makes sure external storage may be written before
     * setRingtone runs. If the permission is missing, a rationale dialog may come first; either
     * way the system prompt uses the request code, and onRequestPermissionsResult continues the
     * work. If the permission is already held, the sound is set at once and the pending pair is
     * cleared.
     */
    private void startStorageAction(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(
                                                Audio461319.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission is already granted
            switch (pendingRequest) {
                // Request 3 maps to ringtone type 4, as getRingtoneTypeName expects; requests 1
                // and 2 keep their numbers.
                case 1:
                    setRingtone(pendingIndex, 1);
                    break;
                case 2:
                    setRingtone(pendingIndex, 2);
                    break;
                case 3:
                    setRingtone(pendingIndex, 4);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage request. If the result is non-empty and grants the permission, the sound
     * is set for the stored row. An empty result, as when the prompt is interrupted, does nothing.
     * The pending pair is cleared afterwards for every code, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the row waiting on a permission;
     * -1 in both means none is pending. Each path that ends a request resets both values.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Explains why the permission is needed, then opens the system screen for this app's
     * write-settings permission. onActivityResult with code 50 checks the outcome and continues
     * with startStorageAction. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The result arrives in onActivityResult with requestCode=50.
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (Android 6.0) the permission is granted at install time, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }
    
    /**
     * The running metadata lookup, or null. It is cancelled when the wait dialog is cancelled or
     * the activity is destroyed.
     */
    private MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched. It survives recreation as a parcel under
     * GettingTrackInfo and is cleared when the lookup ends or is cancelled.
     */
    private AudioItem trackInfoItem;
    /**
     * Fills the track info fields from a stream's metadata and shows the info dialog. The pending
     * lookup is cleared first. The dialog work is posted to handler, so it runs on the main thread
     * whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata onlineInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // The empty metadata object is compared by identity, so only a lookup that
                    // returned real data fills the stream section.
                    if (onlineInfo != null && onlineInfo != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title is appended below the item title after a blank line. For
                        // item 'Radio' and song 'Tune', the title becomes Radio, an empty line,
                        // then Tune.
                        if (onlineInfo.getSongTitle().length() > 0) {
                            trackInfoTitle
                                    = item.title
                                    + newLine
                                    + newLine
                                    + onlineInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. The section lists current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        trackInfoShoutcast
                                = getString(onlineInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                    R.string.metadata_current_listeners,
                                    onlineInfo.currentListeners,
                                    onlineInfo.uniqueListeners)
                                + newLine
                                + getString(
                                    R.string.metadata_peak_listeners,
                                    onlineInfo.peakListeners)
                                + newLine
                                + getString(
                                    R.string.metadata_max_listeners,
                                    onlineInfo.maxListeners)
                                + newLine
                                + getString(
                                    R.string.metadata_bitrate,
                                    onlineInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // No artist, album or year is set for streams, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // New info opens scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * The url last recorded as having no online info. It is saved and restored under LastBad7Html
     * and read by differsFromLastHtml. volatile makes a write from one thread visible to readers
     * on other threads.
     */
    volatile String lastBadHtml;
    // True if the url differs from the last one for which no online info was found.
    private boolean differsFromLastHtml(String url) {
        // A null url counts as not different, so a live item without a url skips the network
        // lookup and shows empty metadata.
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * views only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved from the live view and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;


    /**
     * Section texts of the info dialog. A null or empty value hides that section's heading,
     * divider and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field for onPrepareDialog and for reading the
                // scroll offset in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a later save no
                                        // longer records the dialog as showing.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_WAIT_TRACK_INFO:
                // Indeterminate wait dialog. Cancelling it cancels the running lookup, drops the
                // pending item and removes the dialog, so the next request builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    private View trackInfoView;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title falls back to the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider and text are shown or hidden together;
                        // the same pattern repeats for album, year, stream info and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView
                                = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView
                                = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_WAIT_TRACK_INFO:
                // The pending item is copied to a local, because the callbacks below may clear the
                // field.
                final AudioItem ii = trackInfoItem;
                if (ii != null) {
                    // Live streams query stream metadata over the network, unless the url matches
                    // lastBadHtml; in that case empty metadata is shown directly.
                    if (ii.streamType.isLive()) {
                        if (differsFromLastHtml(ii.url)) {
                            TrackDownloadListener listener = new TrackDownloadListener(this, ii);
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ii.url});
                        } else {
                            showTrackInfo(ii, ShoutcastMetadata.empty());
                        }
                    } else {
                        TrackInfoLoadedListener listener
                                = new TrackInfoLoadedListener(this, ii);
                        // An asset is opened from the app's assets under the playlist folder.
                        // Folder 'music' and url 'a.mp3' give 'music/a.mp3', and a null or empty
                        // folder uses the url alone.
                        if (ii.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = ii.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String uri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // openFd fails for an asset it cannot map, such as a compressed
                                // one. The lookup is then dropped, and TrackResetRunnable is
                                // posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackResetRunnable(this, ii));
                                }
                            }
                        } else {
                            // Any other non-live item is read remotely by its url.
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{ii.url});
                        }
                    }
                } else {
                    // With no pending item, the wait dialog is closed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingIndex != -1) {
                        startStorageAction(pendingRequest, pendingIndex);
                    }
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received, but neither needs a UI change here.
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new list only if it
                // has none, or if it is playing the list this screen showed until now.
                boolean updateService
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read first, so the loaded list keeps the user's shuffle and repeat
                // choices rather than those saved with the list.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back, which also makes it the manager's current
                    // playlist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused track in this list makes the time blink, as onServiceConnected
                    // does.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from resources, which later
                // sends PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as a load, but without saving here, since expandPlaylist
                // asked the manager to save after expanding. The spinner stops even if no list
                // came back.
                boolean updateService
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Save has completed. nothing to do.
            } else if ("com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only an expand error
                // affects the UI, by stopping the spinner.
                String error
                        = intent.getStringExtra(
                                "com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new sync pass starts only when none is running, so repeated LOADED broadcasts do
            // not stack tasks. The rows are redrawn for every cache broadcast.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461319.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's list, so another
            // list's playback never moves these controls through this receiver.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState name.
                String s = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the pause button, stops blinking, and resets the time and
                    // the seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and shows play. The title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                }
                // The rows are redrawn after any state change, so the current track's row shows
                // its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached. onStop drops it,
                // and refreshPlayerUi finds it again.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, a title that is not
                // no_track is replaced with an empty one, matching the Stopped handling.
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String msg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist and a valid row
     * exist, that the item is not live, and that ringtones have telephony; it shows a toast for
     * the first check that fails. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have names; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, including read-only, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from the title, followed by album, artist and year in that order inside
     * parentheses, comma-separated and leaving out empty ones, and then a shareable url after a
     * space. For title 'Song', album 'A' and year '1999' with no artist, the result is 'Song (A,
     * 1999)'. Without a title, the url alone is used. The result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.isUrlShareable()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and starts its current index, or index 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // While the service plays this list, the service moves the track. Otherwise only
                // the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show the spinner. Before the menu exists, the
     * request is kept in spinnerPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        spinnerPending = false;
    }

    /**
     * Runs when the playback service binds. It takes the service from the binder, redraws, and
     * then brings the two lists together. A service with no list or an empty list receives this
     * one. A service already holding the same playlist has its instance adopted here, so index and
     * state are shared. A different list is left alone. Any pending autoplay then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on each connection: the shared cache file is selected first, then
            // mergeAndDeleteCache is given this screen's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461319_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Asks the manager to load the saved JSON list if it is no older than the given age in
     * milliseconds; 1000 * 60 * 60 * 24 = 86,400,000 is one day. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long cacheTimeInMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.LOAD",
                null,
                this,
                Audio461319_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                "Audio461319_playlist.json");
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheTimeInMilliseconds
        );
        startService(intent);
    }
    /**
     * Stores the local list as the manager's current playlist before starting the save, so the
     * manager writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app868486.Audio461319.PlaylistManager.action.SAVE",
                null,
                this,
                Audio461319_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                "Audio461319_playlist.json");
        Audio461319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the given playlist in line with the one the service is currently playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Needs both a service and a list. When the service has no list, the new one is simply
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist. A service list for a different playlist stops here without a
                // hand-over. A list for the same playlist that is not identical gets the service's
                // index carried across.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new list holds the item the
                    // service is playing there. Otherwise that item is looked up in the new list,
                    // first as an item and then by url; -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Cached views, looked up on first use; seekBar and trackTitleView are dropped in onStop and
     * looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * visible means the pause button shows and play hides. It is forced false unless the service
     * is playing this list, so an unrelated playback never shows pause here.
     */
    private void setPlayPauseVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; any other mode restores the
     * shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show their icons in primaryColor; OFF shows the plain repeat icon
     * in secondaryColor. In the ALL_TRACKS case, the later SRC_IN filter replaces the one set
     * before it.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor
                            = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(accentColor);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * May be the same instance as the service's list after onServiceConnected adopts it, so index
     * changes made here also move the service's list.
     */
    private Playlist playlist;

    /**
     * Redraws the player from the service. While the service plays this list, the seek bar is
     * enabled and set to the duration and position, the title is filled in if needed, and
     * once-a-second progress updates start if it is playing. Otherwise everything resets to the
     * no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was just dropped, when nothing was
                    // recorded yet, or when it reads no_track, so a custom status such as an error
                    // message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar and the time then
                    // show 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE); // make sure the time is not left hidden
        }
    }

    /**
     * Each tick toggles the current-time text between visible and invisible, which produces the
     * paused blink. Ticks before the view has been looked up do nothing.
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
     * Reads the position and reschedules itself 1000 ms later while the service plays; once
     * playback stops, the chain of posts ends.
     */
    private Runnable progressUpdater
            = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists in the service's
     * cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reconciles the cache service's records for this list with the files on disk and, when the
     * service is connected, with what it is playing. The activity field is set before execute.
     * doInBackground returns whether any record changed, and onPostExecute redraws the rows only
     * in that case. The loop checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461319 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist, AudioItem.empty() is compared instead of the
                    // service's item.
                    currentItem
                            = isCurrentPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                    final int size = activity.playlist.size();
                    AudioItem item;
                    String url;
                    for (int i = 0; i < size; i++){
                        if (isCancelled()){
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isSameTrack
                                    = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)){
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone.
                                if (cacheItem.downloaded) {
                                    boolean installed
                                            = cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!installed) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // if its file exists, and goes back to NONE if it does not.
                                    if (cacheItem.state == CacheState.DOWNLOADED){
                                        boolean installed
                                                = cachingEnabled
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (installed) {
                                            activity.cacheService.setDownloadedFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING){
                                    if (!isCurrentPlaylist || !isSameTrack){
                                        activity.cacheService.setItemStatus(
                                                url,
                                                CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()){
                                        activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file checks run.
                    final int size = activity.playlist.size();
                    AudioItem item;
                    String url;
                    for (int i = 0; i < size; i++){
                        if (isCancelled()){
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.cacheService.hasItem(url)){
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean installed
                                            = cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!installed) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED){
                                    boolean installed
                                            = cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (installed) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            // The rows are redrawn only when the pass finished without being cancelled and changed
            // something.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled(){
        }
    }

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog both switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    // What the track info helpers below and TrackResetRunnable call: the finished lookup is
    // cleared, and fresh info opens scrolled to the top, as showTrackInfo does inline.
    void cancelTrackInfoDownload() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

	/**
	 * Receives metadata for assets and remote files. It closes the wait dialog, clears the pending
	 * lookup, and fills the title and description from the item and the artist, album and year
	 * from the result, or empty strings when the result is null. It then clears the stream section
	 * and shows the info dialog scrolled to the top.
	 */
	static final class TrackInfoLoadedListener implements MetadataTask.Listener {
		final Audio461319 audio;

		final AudioItem item;

		TrackInfoLoadedListener(Audio461319 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(ShoutcastMetadata result) {
			audio.removeDialog(DIALOG_WAIT_TRACK_INFO);

			audio.cancelTrackInfoDownload();

			audio.trackInfoTitle = item.title;

			if (result != null) {
				audio.trackInfoArtist = result.getArtist();
				audio.trackInfoAlbum = result.getAlbum();
				audio.trackInfoYear = result.getYear();
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}

			audio.trackInfoShoutcast = "";

			audio.trackInfoDescription = item.description;

			audio.refreshTrackInfo();

			audio.showingTrackInfo = true;

			audio.refreshTrackInfo();

			audio.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Posted when the wait dialog opens without a pending item; it closes the dialog and shows an
	 * error toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio461319 audio;

		TrackInfoErrorRunnable(Audio461319 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_WAIT_TRACK_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
