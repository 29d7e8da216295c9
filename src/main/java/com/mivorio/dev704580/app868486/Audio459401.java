/*
 * Shows a playlist of audio tracks in a RecyclerView and runs playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding and
 * saving through Audio459401_PlaylistManager. onCreate either builds the playlist at once from
 * resource arrays or asks the manager to load a saved JSON copy. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters them again.
 * Between those calls the receivers and the service connection replace the shared playlist field,
 * redraw rows and refresh the player controls. The audioService and audioCacheService references
 * stay null until binding completes, so every use checks them first. Ringtone, notification and
 * alarm actions pass through a write-settings check and then a storage-permission check, with the
 * chosen action held in two pending fields until the result comes back.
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
import android.graphics.Color;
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
 * Acts as the click listener for its own player buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter. Most actions either call the bound service directly or, if it is
 * not bound, send an Intent that starts the service with the matching action.
 */
public class Audio459401 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    // Context menu group ids; the storage permission request codes reuse the ringtone ids
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * Along with the ringtone id, the notification and alarm ids are passed to
     * ensureStoragePermission as request codes, so onRequestPermissionsResult can tell from the
     * code alone which sound type to set.
     */
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_ID = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_ID = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_ID = 6;
    /**
     * onCreateItemContextMenu adds the download, download-and-play, cancel and delete groups
     * according to the cache state of the row. The play, pause, stop and reset groups are handled
     * in onContextItemSelected.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY_ID = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_CANCEL_ID = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY_ID = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_AUDIO_MENU_ID = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_ID = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_ID = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET_ID = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_ID = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog runs
     * before every showing, so any work that must repeat on each showing lives in onPrepareDialog.
     * removeDialog drops the cached instance.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_TRACK_GETTING_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * One static checker serves all instances. isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean firstRun = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459401_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 marks that the accent color is not computed yet. onCreate fills it from AppUtils, and the
     * share paths pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the initial STREAM value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last toolbar swatch that was not white; onToolbarSwatchReady also paints the
     * control bar with it.
     */
    private int swatchColor;
    private int lastRotation = -1;
    /**
     * Row index to start playing automatically, taken from the launching Intent's "AutoPlayTrack"
     * extra; -1 means none. Whichever of updateAdapter and onServiceConnected first has both a
     * playlist and a bound service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean retainingInstance;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu replays it, and it is saved in the instance state so a rotation
     * mid-expand keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreateOptionsMenu keeps the refresh item only when this is true. It is set for expandable
     * playlists and restored from the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the manager must expand. When true, the
     * list is loaded from and saved to the JSON file through the manager; when false, it is built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is created, and also null when the refresh item was removed.
     * startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, track 0 starts once both the playlist and the service are ready. updateAdapter
     * and onServiceConnected each clear it after acting on it.
     */
    private boolean playFirstOnLoad;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the track-info and title state from the bundle, then obtains the playlist in one of
     * three ways: it starts a manager load for an expandable list, builds the list at once for a
     * plain one, or waits for the manager's broadcast when a load or expand is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers all four receivers on this manager, and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459401_activity_title);
        // Inflate buttons
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub only when the layout contains one. If
        // inflation yields no view, the stub is hidden so it takes no space.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisibility swaps them on every
        // state change. The other buttons only need their click listener, and onClick tells them
        // apart by view id.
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
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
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

        // Set up recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so adapter updates skip a full relayout
        // of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize state
        if (accentColor == -1) {
            // Computed once per instance; the -1 check keeps a value that was already set.
            accentColor = AppUtils.getAccentColor(this);
        }
        // Records whether a track-info dialog was open or still fetching before recreation. If so,
        // the saved playlist is loaded with no expiry, so the item the dialog refers to is still
        // present.
        boolean showInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState; a missing key reads
            // as false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459401_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushing the restored status text back into the title view keeps an error or
            // now-playing line visible across rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Playlist loading
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start. After recreation the saved state applies, and
        // reading the extra again would restart the track.
        if (intent != null && savedInstanceState == null)
        {
            // Track to play automatically
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // Initialize Playlist
        if (!Audio459401_PlaylistManager.isLoadingOrExpanding(this)) {
            // Example: a fresh launch with no dialog open takes the expandable branch with maxAge
            // 86400000, a one-day limit on the saved JSON copy's age. A PLAYLIST_NOT_LOADED answer
            // then triggers expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio459401_track_types,
                R.array.Audio459401_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || showInfo) {
                    // No expire
                    maxAge = 0L;
                }
                else {
                    // One day
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A plain playlist is built synchronously from four parallel resource arrays, so
                // updateAdapter can run at once. Shuffle and repeat modes come from the saved
                // preferences through getShuffleMode and getRepeatMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio459401/playlist_4";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio459401_track_files,
                    R.array.Audio459401_track_titles,
                    R.array.Audio459401_track_descriptions,
                    R.array.Audio459401_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        }
        else {
            // After recreation, the restored playlistExpandable flag is kept; only a fresh start
            // recomputes it from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio459401_track_types,
                    R.array.Audio459401_track_files);
            }
            // Only an expand shows the refresh spinner. A plain load in progress shows nothing,
            // and the LOADED broadcast fills the list.
            if (Audio459401_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // The rotation is only recorded here; nothing else in this class reads it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme
        applyThemeColors(Color.WHITE);
    }

    /**
     * Derives the two tints used by the player controls. A white swatch takes activeColor from the
     * toolbar theme's control color; any other swatch is used as is. inactiveColor is a muted form
     * of activeColor when the toolbar theme attribute exists. Example: a header color from
     * onToolbarSwatchReady becomes activeColor, and the shuffle and repeat icons get its muted
     * variant.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == Color.WHITE) {
            int attrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, attrResId));
            }
        }
        else {
            activeColor = swatch;
        }
        // Starts equal to activeColor, so the shuffle and repeat icons look active if the theme
        // attribute is missing.
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, attrResId), activeColor);
        }

        // Play, pause, prev, next and the time and title texts take the active tint. Shuffle and
        // repeat start with the inactive tint until updateShuffleIndicator or
        // updateRepeatIndicator recolors them for the current mode.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
        }
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int headerColor) {
        // The control bar background changes only for a real swatch, but the control tints are
        // always recomputed from headerColor, which may itself be white and so select the theme
        // color.
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout ctls = (LinearLayout) findViewById(R.id.music_controls);
            if (ctls != null) {
                ctls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(headerColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String eventName() {
        // Always yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START",
                null,
                this,
                AudioService.class);
            // Player type 0 travels with the start action; the other AudioService intents in this
            // class send the same value.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START",
                null,
                this,
                AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair registers exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the service is not connected yet, so this shows the idle defaults;
        // onServiceConnected calls updatePlayerUi again once the service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
        // again, a SAVED status reloads the saved JSON copy with a one-day age limit, and any
        // other status leaves the list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459401_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day
                long maxAge = 86400000L;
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

    @Override
    public void onPause() {
        // The first fully visible row and the playlist's state are written here so
        // restoreListIndex can scroll back to that row later.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so an in-flight
        // request is not duplicated. An expand started with SAVE_AFTER_EXPANDING asks the manager
        // to save afterwards.
        if (playlistExpandable && !Audio459401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever either flag is set, so a bind that has not yet connected
        // is also undone.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Nulling these forces setTitleText and updatePlayerUi to look the views up again on the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task stops its listener from posting dialog work to an activity
        // that is being destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stopping the blinker halts the pause-time blinking tied to this activity's views.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem means a metadata fetch was in progress. onCreate reads it back,
        // sets showInfo and pulls the current playlist from the manager.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing. Otherwise the key is
        // absent and onCreate reads 0.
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

        // Playlist loading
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
     * Rebuilds the playlist from resources through the manager service. An empty template with
     * this screen's file name, modes and playlist id goes into the manager's static slot, the
     * intent carries the ids of the four resource arrays, and the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio459401_PlaylistManager.class);
        // Create new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459401/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The template must be in the manager's static slot before startService, since
        // PlaylistManagerReceiver later reads the expanded list from that same slot.
        Audio459401_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459401_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459401_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459401_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459401_track_types);

        // Same JSON file name that loadPlaylist and savePlaylist use, so a later load finds what
        // this expansion saved.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459401_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void updateAdapter() {
        // onCreate can call this before the view exists only if the layout lacks the recycler, so
        // the null case simply does nothing.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its context, click listener and
        // context-menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio459401));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // Autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so an active session is not interrupted. Example: autoPlayTrackIndex 3
                // with the service paused on another list plays track 3. If the service is
                // playing, the index is still reset to -1 and the request is dropped.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (playFirstOnLoad) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            else {
                // With nothing to autoplay, the method returns before the final reset below.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows that are no
        // longer bound, so they are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist's cursor to position even if the adapter has no item there. The
     * service then receives the playlist and a play intent carrying that index. titleView is
     * nulled so the next title update looks up the view again. When the service is not bound yet,
     * the same intent binds it and onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and a cleared start-pending flag are set before every explicit play or
            // pause here, so the service acts on the TRACK_INDEX extra.
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;

            if (serviceBound) {
                updatePlayerUi();
            }
            else {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The one list this screen shows and plays. onServiceConnected may replace it with the
     * service's own instance, and PlaylistManagerReceiver replaces it with the manager's loaded or
     * expanded list.
     */
    private Playlist playlist;
    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from
     * getPreferences(MODE_PRIVATE), which stores the list scroll position.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local list and the indicator, then stores its
     * enum name. commit writes synchronously, so a following getRepeatMode already sees the new
     * value. A null or empty toastMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local list when shuffling is turned on, then does the same for the service's
     * list. That second shuffle is skipped when isIdenticalTo matches the two lists, so a list the
     * screen and service share is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true);
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF's name when the key is absent, so the fallback chain
        // below runs only when getPreferences3 returns null. A stored name that matches no enum
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, a missing key yields SEQUENTIAL, and the playlist and service
        // fallbacks apply only when the preferences object is null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(val);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(val);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row that savePlaylistState recorded, defaulting to row 0 on first use.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // stored as 0 so restoreListIndex always gets a valid row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar, or removed when sharing is off. The refresh item
     * is kept only for expandable playlists, and a spinner requested before the menu existed
     * starts now. Example: onCreate starts an expand with no menu yet, startProgressWhenReady
     * becomes true, and this call expands the refresh action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                int showFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                share.setShowAsAction(showFlags);
                if (share != null) {
                    share.setShowAsAction(showFlags);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Note: Toggles activity in progress state
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes. Example: ONE_TRACK checks
     * repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Repeat changes from the menu need a loaded playlist; without one the item falls through
        // to the superclass.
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

        // The scroll position is saved before the list is rebuilt, so restoreListIndex can return
        // to the same row once PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

        // This always shows the "no current track" toast and never scrolls the list.
        case R.id.goto_current_track:
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // The share text is built from the service's loaded track when there is one: its
        // now-playing text, unless that text is the no-track string, plus the URL when it may be
        // shared. Otherwise it comes from the local playlist's current item, and if both give
        // nothing it names the app.
        case R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else if (playlist != null
                    && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                String itemUrl;
                if (listeningTo.length() == 0) {
                    itemUrl = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                else {
                    itemUrl = listeningTo;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemUrl);
                startActivity(shareIntent);
            }
            handled = true;
            break;

        default:
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True while the track-info dialog is on screen; its OK button and cancel clear it. It is
     * saved across recreation so onCreate loads the playlist with no expiry.
     */
    boolean showingTrackInfo;
    /**
     * isStatusChanged compares a live stream's URL with this value, and a match skips the
     * Shoutcast fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True whenever the service's playlist passes isSamePlaylist against the local one, whether
     * the service is playing, paused or stopped. Every "is this our session" check in the class
     * goes through it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null && playlist != null) ?
            playlist.isSamePlaylist(audioService.getPlaylist()) :
            false);
    }

    // ** ContextMenuListener methods **

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry is added with its action as the group id and the row position as the item id;
        // onContextItemSelected reads both back. Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set titles
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a device with telephony, as reported by isPhone.
        if (ringtoneEnabled) {
            if (isPhone()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Exactly one cache case applies: a cached file offers delete, a queued or running
            // download offers cancel, and anything else offers both download choices. With the
            // cache service unbound, the state reads as NONE, so both download entries are shown.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(AUDIO_CONTEXT_MENU_DELETE_ID, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_CANCEL_ID, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY_ID, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Carry the chosen sound action and row across the settings screen and the permission dialog;
     * -1 in either field means nothing is pending. Every path that finishes or abandons the action
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that onCreateItemContextMenu passed to menu.add, not a
        // resource id.
        int itemIndex = item.getItemId();
        if (itemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case AUDIO_CONTEXT_MENU_TRACK_INFO_ID:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                    }
                }
            }
            break;

        // Ringtone, notification and alarm follow the same chain. On Android 6.0 and later without
        // write-settings access, the settings screen opens first and onActivityResult resumes.
        // Otherwise ensureStoragePermission runs at once and either sets the sound or asks for
        // storage access.
        case AUDIO_CONTEXT_MENU_RINGTONE_ID:
            if (ringtoneEnabled) {
                // Make sure we have permission to set ringtones for >= 23
                boolean canWrite = canWriteSettings();
                if (!canWrite) {
                    // Start Settings activity
                    requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_ID, itemIndex);
                } else {
                    ensureStoragePermission(AUDIO_CONTEXT_MENU_RINGTONE_ID, itemIndex);
                }
                break;
            }
            return true;

        case AUDIO_CONTEXT_MENU_NOTIFICATION_ID:
            if (notificationEnabled) {
                // Make sure we have permission to set ringtones for >= 23
                boolean canWrite = canWriteSettings();
                if (!canWrite) {
                    // Start Settings activity
                    requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_ID, itemIndex);
                } else {
                    ensureStoragePermission(AUDIO_CONTEXT_MENU_NOTIFICATION_ID, itemIndex);
                }
            }
            return true;

        case AUDIO_CONTEXT_MENU_ALARM_ID:
            if (alarmEnabled) {
                // Make sure we have permission to set ringtones for >= 23
                boolean canWrite = canWriteSettings();
                if (!canWrite) {
                    // Start Settings activity
                    requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_ID, itemIndex);
                } else {
                    ensureStoragePermission(AUDIO_CONTEXT_MENU_ALARM_ID, itemIndex);
                }
            }
            return true;

        case AUDIO_CONTEXT_MENU_SHARE_ID:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    String itemUrl;
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        itemUrl = buildListeningText(audioItem);
                        if (itemUrl.length() == 0) {
                            itemUrl = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemUrl);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        // Queues a download whose completion starts playback. A PendingIntent to AudioService
        // carries the play action, row index, playlist id and manager prefix, and a nested
        // PendingIntent that reloads the playlist JSON. The cache service fires it when the file
        // is ready.
        case AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY_ID:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.streamType.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // two downloads started in a row do not share or overwrite one another's
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download is complete
                        Intent intent2 = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        intent2.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemIndex);
                        intent2.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent2.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459401_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }

                        Intent intent = Audio459401_PlaylistManager.createLoadIntent(this, "Audio459401_playlist.json");
                        intent2.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent2, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent starts it with the same URL, autoplay
                            // flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url,
                                    false,
                                    true,
                                    autoplayIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_DOWNLOAD_ID:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.streamType.isLive())
                    {
                        // A plain download passes only the URL, and the fallback intent sets
                        // AUTOPLAY to false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_DOWNLOAD_CANCEL_ID:
            {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_PLAY_ID:
            {
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;

        case AUDIO_CONTEXT_MENU_PLAY_AUDIO_MENU_ID:
            {
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;

        case AUDIO_CONTEXT_MENU_PAUSE_ID:
            {
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current index; any other row is ignored.
                boolean isCurrentTrack = (audioService != null && playlist != null) ?
                    (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(itemIndex) : false) :
                    false;
                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_STOP_ID:
            {
                boolean isCurrentTrack = (audioService != null && playlist != null) ?
                    (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(itemIndex) : false) :
                    false;
                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_RESET_ID:
            // Resets playback progress for the row. On the current track the service also seeks to
            // 0; on another row only the stored cache progress is reset, and only if the cache
            // service is bound. Rows are redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                boolean changed = false;
                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deleting goes straight to the bound cache service, or through a DELETE intent when it is
        // not bound; the DELETED broadcast then redraws the rows.
        case AUDIO_CONTEXT_MENU_DELETE_ID:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void ensureStoragePermission(int requestCode, int itemIndex) {
        // Save pending context-menu item for retrieval after the permission request
        pendingRequestCode = requestCode;
        // When permission is missing, the request result arrives in onRequestPermissionsResult
        // with requestCode, and the pending row is used there. When it is already granted, the
        // sound is set at once and the pending fields are cleared.
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With a rationale, the dialog's OK requests permission using pendingRequestCode,
            // while Cancel or dismissing the dialog clears the pending action.
            if (rationale) {
                // Show an explanation to the user; request the permission
                // again once the user has confirmed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio459401.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
            // Maps each context-menu id to its RingtoneManager type; any other request code sets
            // nothing but still clears the pending fields.
            case AUDIO_CONTEXT_MENU_RINGTONE_ID:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_ID:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_MENU_ALARM_ID:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button constant and
     * treat anything but BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Uses pendingItemIndex rather than anything in the result, so the row must still be pending.
     * Example: after the alarm request with row 5 pending, a grant calls setRingtone(5,
     * TYPE_ALARM). A denial or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
        case AUDIO_CONTEXT_MENU_RINGTONE_ID:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case AUDIO_CONTEXT_MENU_NOTIFICATION_ID:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case AUDIO_CONTEXT_MENU_ALARM_ID:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        // The pending action is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Keeps the action pending while the user is in the system settings screen; onActivityResult
     * picks it up through PERMISSION_WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of the full list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
     * reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Runs when a live stream's metadata arrives, clearing the task and item at once so a later
     * recreation does not refetch. The dialog changes are posted to uiHandler, so they run on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                    // ShoutcastMetadata.empty() is compared by reference, so only that exact
                    // instance, as passed when the status has not changed, selects the title-only
                    // branch.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + songTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online.
                        String status = (info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
                        // The Shoutcast block lists status, current and unique listeners, peak,
                        // maximum and bitrate on separate lines through formatted string
                        // resources.
                        trackInfoShoutcast = status + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    isStatusChanged(item.url);
                }
            });
        }
    }

    /**
     * A null URL counts as unchanged. Any other URL counts as changed unless it equals
     * lastBadHtml.
     */
    private boolean isStatusChanged(String currentUrl) {
        return (currentUrl != null && !currentUrl.equals(lastBadHtml));
    }

    /**
     * Inflated with the info dialog. onPrepareDialog fills its sections and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog result;
        switch (which) {
        case AUDIO_TRACK_INFO_DIALOG:
            // OK and cancel both clear showingTrackInfo, so a rotation after closing does not
            // restore the dialog state.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = (new android.support.v7.app.AlertDialog.Builder(this))
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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

        case AUDIO_TRACK_GETTING_INFO_DIALOG:
            {
                // Cancelling the progress dialog stops the running fetch and removes the dialog.
                // That only happens while a task exists; otherwise cancel just dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                        }
                    }
                });
            }
            break;

        default:
            result = super.onCreateDialog(which);
            break;
        }
        return result;
    }

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * Runs before every showing. For the info dialog it fills five sections from the trackInfo
     * fields. For the progress dialog it starts the metadata fetch, so each showDialog of that id
     * launches a new task.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        TextView txt;
        super.onPrepareDialog(which, dialog);

        switch (which) {
        case AUDIO_TRACK_INFO_DIALOG:
            // The info dialog is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            txt = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (txt != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    txt.setText(getString(R.string.track_has_no_title));
                }
                else {
                    txt.setText(trackInfoTitle);
                }
            }
            {
                // Artist, album, year, Shoutcast and description follow one pattern: an empty or
                // null value hides the heading, divider and text together, and a value shows all
                // three.
                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                else {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            }
            {
                View title = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                else {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            }
            {
                View title = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                else {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            }
            {
                View title = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                else {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            }
            {
                View title = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (title != null) title.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                else {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied after layout by posting to the
                            // ScrollView, because scrolling before the text is measured would be
                            // clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

        // Chooses how metadata is fetched. A live stream runs a Shoutcast fetch only when
        // isStatusChanged allows it. A bundled asset is opened through the AssetManager, and any
        // other file goes through RemoteMetadataTask. Every path ends in
        // showDialog(AUDIO_TRACK_INFO_DIALOG).
        case AUDIO_TRACK_GETTING_INFO_DIALOG:
            {
                // Copied to a final local so the listeners keep the item even after the field is
                // cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // Live stream
                        if (isStatusChanged(item.url)) {
                            MetadataTask.Listener processor = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(processor);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                        else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        // Regular audio track
                        MetadataTask.Listener processor = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                // Without metadata every field, including the description, becomes
                                // empty. The description comes from the item only when metadata
                                // was returned.
                                String releaseYear, artist, album, title, description;
                                if (info != null) {
                                    releaseYear = info.getYear();
                                    artist = info.artist;
                                    album = info.album;
                                    title = info.title;
                                    description = item.description;
                                }
                                else {
                                    releaseYear = null;
                                    artist = null;
                                    album = null;
                                    title = null;
                                    description = null;
                                }
                                if (title == null) {
                                    title = "";
                                }
                                if (artist == null) {
                                    artist = "";
                                }
                                if (album == null) {
                                    album = "";
                                }
                                if (releaseYear == null) {
                                    releaseYear = "";
                                }
                                if (description == null) {
                                    description = "";
                                }
                                // The title shown is the one from the file's metadata, not the
                                // playlist title. An empty one makes onPrepareDialog show the "no
                                // title" string.
                                trackInfoTitle = title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = releaseYear;
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The progress dialog is removed before the info dialog is shown,
                                // so its cached instance is discarded and the next showing starts
                                // a fresh fetch.
                                removeDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                                showDialog(AUDIO_TRACK_INFO_DIALOG);
                            }
                        };
                        if (item.isAsset()) {
                            // Asset file
                            AssetMetadataTask assetTask = new AssetMetadataTask(processor);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.url;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "tracks" and URL "a.mp3" give "tracks/a.mp3". A null or empty
                                // folder leaves the URL unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !("".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the dialog still shows, filled
                                // with the playlist's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoDescription = item.description;
                                            trackInfoYear = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(AUDIO_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Remote file
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(processor);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.url });
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed through a post,
                    // because this code runs while that same dialog is being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_TRACK_GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * The running metadata fetch. onDestroy and the progress dialog's cancel both cancel it and
     * null it out.
     */
    MetadataTask trackInfoTask;

    /**
     * After the settings screen returns, write access is checked again, since the result code does
     * not report it. If granted, the pending action moves on to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // The user did not grant the permission
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order, each ending with a toast: external storage must be mounted, the row
     * must exist, the stream must not be live, and a ringtone needs a phone. Then
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int type) {
        // Make sure external storage is writable
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Get selected audio item
        AudioItem item;
        if (playlist != null) {
            item = (playlist.isValidIndex(itemIndex) ?
                playlist.getItem(itemIndex) :
                null);
        }
        else {
            item = null;
        }
        if (playlist != null) {
            if (item != null) {
                // Make sure stream is not a live stream
                if (item.streamType.isLive()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else {
                    // Make sure this is a phone if setting ringtone
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text inside the listening_to format. Example: title "Song" with artist "Band" and
     * album "Live" gives "Song (Band, Live)", and a shareable URL is appended after a space. An
     * item with no title yields its URL, or "" when that is empty too.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Build metadata string
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses list whichever of artist, album and year exist,
                    // comma-separated in that order. With none of them the bare title is used.
                    String metadataList = title + " (";
                    if (hasArtist) {
                        metadataList += artist;
                        if (hasAlbum) {
                            metadataList += ", " + album;
                        }
                        if (hasYear) {
                            metadataList += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            metadataList += album;
                            if (hasYear) {
                                metadataList += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                metadataList += year;
                            }
                        }
                    }
                    metadataList += ")";
                    title = metadataList;
                }
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    listeningTo = title + item.url;
                } else {
                    listeningTo = title;
                }
            }
            else {
                String url = item.url;
                listeningTo = (url != null && url.length() > 0 ? item.url : "");
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    // ** View.OnClickListener methods **

    @Override
    public void onClick(View view) {
        // Play sends the local playlist and its current index to the service. Prev and next drive
        // the service only when it is playing this list; otherwise they just move the local cursor
        // and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
        // OFF.
        int id;
        if (view == null) {
            return;
        }

        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a non-null service, so the service calls
            // in this branch have a service to use.
            boolean isCurrentTrack = isCurrentPlaylistPlaying();
            if (isCurrentTrack) {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Moving the local cursor does not start playback; it only changes the highlighted
                // row after the redraw.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            boolean isCurrentTrack = isCurrentPlaylistPlaying();
            if (isCurrentTrack) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the saved preference, so it matches what the indicator and
            // the menu show.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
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
        }
    }

    /**
     * Replaced by applyThemeColors during onCreate before any indicator uses them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected. bindingInProgress covers the gap after
     * bindService, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These fixed flags decide which context-menu entries appear: with these values only share is
     * offered among the sound and share actions. Track info and the cache entries are always
     * considered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Mirrors the title text and is saved across rotation. Several checks compare it with the
     * no-track string to decide whether a new title may replace it.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new CacheSyncTask starts only when none is running. Every cache broadcast,
            // whatever its action, redraws the rows so download badges stay current.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio459401.this;
                cacheSyncTask.execute();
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
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // AudioService
    private AudioService audioService;
    /**
     * On connection: record the service, refresh the controls and start blinking if this list is
     * paused. Then reconcile playlists, so an empty service list receives ours and a matching one
     * replaces ours and the adapter's. Finally run any pending autoplay and refresh the mode
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Use the service's playlist if it has the same source
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list, so the
                // next play intent has something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking over the service's instance keeps its cursor and playback state in
                    // the rows shown here.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    // Update adapter to playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike updateAdapter, autoplay here starts without checking whether the service
                // is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its last reference until onDestroy
        // clears it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // AudioCacheService
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * On connection the cache service switches to the shared "audio_cache.dat" record and receives
     * this screen's own cache file name through mergeAndDeleteCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio459401_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    private boolean cacheServiceBound;
    private MetadataLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks touch views on that thread.
     */
    private final Handler uiHandler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; resetBlinker stops
        // the ticks and leaves it visible.
        @Override
        public final void run() {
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
     * Advances the seek bar and time text, then re-posts itself every 1000 ms only while the
     * service is playing, so pausing ends the cycle. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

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
                    seekBar.postDelayed(progressUpdater, 1000);// Update by 1 second
                }
            }
        }
    };

    /**
     * False when the cache service is unbound or the name is empty; otherwise true when the file
     * exists in the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reconciles each playlist item's cache record on a background thread. It clears download
     * flags whose file is missing or whose caching is off, confirms or resets DOWNLOADED records,
     * starts queued auto-downloads, and marks play state from the service. onPostExecute redraws
     * only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459401 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Example: with caching disabled, keepDownloads is false, so every item flagged as
                // downloaded loses its flag and every DOWNLOADED record returns to NONE.
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameSource = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in, so no row
                    // of this list is treated as current.
                    AudioItem currentItem = (sameSource ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Synchronize download state
                                boolean itemOk;
                                if (cacheItem.downloaded) {
                                    itemOk = (keepDownloads && activity.cachedFileExists(cacheItem.fileName));
                                    if (!itemOk) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemOk = (keepDownloads && activity.cachedFileExists(cacheItem.fileName));
                                    if (itemOk) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload
                                    && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!sameSource || !isCurrentItem))
                                {
                                    // A record left as playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's record follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged when stopped.
                            if (sameSource && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only download records are reconciled, since play
                    // state cannot be known.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Synchronize download state
                            boolean itemOk;
                            if (cacheItem.downloaded) {
                                // No longer cached
                                itemOk = (keepDownloads && activity.cachedFileExists(cacheItem.fileName));
                                if (!itemOk) {
                                    activity.audioCacheService.setDownloadedFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Now cached OR no longer exists
                                itemOk = (keepDownloads && activity.cachedFileExists(cacheItem.fileName));
                                if (itemOk) {
                                    activity.audioCacheService.setDownloadedFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail for results
            // produced here.
            boolean updated = (Boolean) result;
            if (!isCancelled()
                && updated
                && activity.recyclerView != null)
            {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Reacts to AudioService broadcasts

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service's playlist is this one, so another
            // screen's session never updates these controls.
            String action = intent.getAction();
            // Only act if this playlist is the one being played
            boolean isCurrentTrack = isCurrentPlaylistPlaying();
            if (!isCurrentTrack) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; an unknown
                // name makes valueOf throw, and a missing one fails with a null name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    setPlayPauseVisibility(true);
                    resetBlinker();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;

                case Playing:
                    updatePlayerUi();
                    setPlayPauseVisibility(true);
                    resetBlinker();
                    break;

                case Paused:
                    // Paused shows the play button and starts blinking the current time until a
                    // later state calls resetBlinker.
                    setPlayPauseVisibility(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Stopped:
                    // The seek bar is looked up again here, because onStop nulls it and a Stopped
                    // broadcast can arrive before updatePlayerUi runs.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayPauseVisibility(false);
                    resetBlinker();
                    // A stopped player blanks the title unless it already shows the no-track
                    // string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }

                // Update position in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the highlighted current track follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the player is stopped, any other
                // text is replaced by an empty title unless the title already reads no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String msg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Takes the manager's loaded or expanded playlist as the screen's list. A failed load starts
     * an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because the comparison is against the old
                // list. A service with no playlist counts as current, so it receives the new one.
                boolean isCurrentPlaylist = (audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) :
                    false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot. The saved shuffle and
                // repeat modes are applied to it before the adapter and indicators are refreshed.
                Playlist newPlaylist = Audio459401_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved straight back, so it is written with the
                    // current modes and the service's position applied by syncPlaylist.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Re-expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) :
                    false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio459401_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            }
            else if ("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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

        // Make sure items match between service and playlist-to-save
        private void syncPlaylist(Playlist playlistToSave) {
            // If the service plays an unrelated list, the method returns before the final
            // setPlaylist, so the service keeps its own list. Otherwise the new list gets the
            // service's track position and playback state and is then given to the service.
            if (audioService != null && playlistToSave != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // Sync up with service's copy
                    Playlist.verify();
                    // Callers assign the new list to the playlist field before calling, so this
                    // compares the service's list with the incoming one.
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlistToSave)) {
                            return;
                        }
                        // The service's index is reused as-is while the new list's entry there
                        // equals the service's current item, so a list in another order is
                        // searched instead.
                        int playlistToSaveTrackIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service is at index 4. If row 4 of the new list is the same
                        // track, 4 is kept. Otherwise the item is searched first as an equal item
                        // and then by URL. A result outside the list leaves the new list's index
                        // unchanged.
                        if (playlistToSaveTrackIndex == -1
                            || !AudioItem.areSameTrack(playlistToSave.getItem(playlistToSaveTrackIndex), audioService.getCurrentItem()))
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                // Find item in new playlist; first check identical items
                                playlistToSaveTrackIndex = playlistToSave.indexOf(serviceItem);
                                if (playlistToSaveTrackIndex == -1) {
                                    // Then check URLs
                                    playlistToSaveTrackIndex = playlistToSave.indexOfUrl(serviceItem.url);
                                }
                            }
                            else {
                                playlistToSaveTrackIndex = -1;
                            }
                        }

                        if (playlistToSave.isValidIndex(playlistToSaveTrackIndex)) {
                            playlistToSave.setCurrentIndex(playlistToSaveTrackIndex);
                        }
                    }

                    // Copy the service's playback state
                    playlistToSave.playbackState = audioService.getPlaybackState();
                }
                // The service receives the list even when it had none before, so later play
                // intents use this list.
                audioService.setPlaylist(playlistToSave);
                audioService.startIndex = 0;
            }
        }
    }

    // ** View update **

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a spinner that was requested but never shown because the menu
     * did not exist yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the controls from the service. If the service is missing or plays another list, the
     * seek bar is disabled, times read "0:00" and the title reads no-track. Otherwise the bar gets
     * the track's duration and position, the updater starts if playing, and user drags seek the
     * service.
     */
    private void updatePlayerUi() {
        // Get views for Player controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Update Player UI and OnSeekBarChangeListener
        if (seekBar != null) {
            // The idle defaults also redraw the rows, so no row stays highlighted as current.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // Init to defaults
                seekBar.setEnabled(false);
                seekBar.setProgress( 0 );

                setPlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when the title view is new, or
                    // the title is unset or reads no-track, so an error message or stream title is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Set progress bar
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress( progress );
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Kick off progress updater
                    if (audioService.isPlaying()) {
                        // Every call while playing posts one more progressUpdater run, and that
                        // chain ends once the service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                // Listen for user changes to position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this list;
                        // progress set from code does not. The time text follows the drag in
                        // either case.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrentTrack = isCurrentPlaylistPlaying();
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar2) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar2) { }
                });

                // Shows pause while playing and play otherwise; setPlayPauseVisibility also forces
                // the play button when another list is playing.
                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager loads the named JSON file if its copy is newer than maxAgeMs, with 0 meaning no
     * limit according to onCreate. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.action.LOAD",
            null,
            this,
            Audio459401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459401_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459401.PlaylistManager.action.SAVE",
            null,
            this,
            Audio459401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459401_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static slot before the service starts.
        Audio459401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // A playing service counts only when it plays this list; otherwise the play button is
        // shown. Exactly one of the two buttons is visible after each call.
        playing = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnIndicator != null) {
            switch (shuffleMode) {
            // Shuffle-on only recolors the icon, keeping the current drawable. The other modes
            // reset the shuffle drawable with the inactive tint.
            case SHUFFLE:
                btnIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
                break;
            case SEQUENTIAL:
                btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btnIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
            default:
                btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btnIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            // Repeat-one gets its own icon. Repeat-all and off share the plain repeat icon and
            // differ only in tint.
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode toggles replace its text rather than queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view is missing, because onSaveInstanceState saves
     * it and later title checks compare against it.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Stopping the blinker can leave the time hidden mid-blink, so the view is made visible again.
     * Nothing happens until the current-time view has been looked up.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
