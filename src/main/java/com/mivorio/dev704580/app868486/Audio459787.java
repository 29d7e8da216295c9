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
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity to display a list of audio file to play
 */
public class Audio459787
        extends MivorioActivity
        implements
            View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate fills it once from AppUtils.getAccentColor; it is later passed to
     * AppUtils.getAppName when the share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Sound request in progress: 1 for ringtone, 2 for notification sound, 3 for alarm sound, or
     * -1 when none. These codes double as the Android permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode while a dialog, the system settings
     * screen or the permission prompt is open; -1 when nothing is pending. Both fields are reset
     * to -1 after every outcome.
     */
    private int pendingTrackIndex = -1;
    
    // Consts for accessing internal DBs
    private static final String INTERNAL_DB_NAME                    = "com.mivorio.dev704580.app868486.AudioActivity";
    
    // Consts for accessing saved instance values
    private static final String STATE_LIST_INDEX                    = "listIndex";
    /**
     * Key in the getPrefs store for the repeat mode, written as the enum constant's name by
     * setRepeatMode and read back with RepeatMode.valueOf, so the stored text must match a
     * constant name.
     */
    private static final String STATE_REPEAT_MODE                   = "REPEAT_MODE";
    /**
     * Key in the getPrefs store for the shuffle mode name, written by setShuffleMode and read back
     * with ShuffleMode.valueOf by loadSavedShuffleMode.
     */
    private static final String STATE_PLAYLIST_MODE                 = "PLAYLIST_MODE";
    /**
     * Written by saveListState into the per-activity getPreferences store, together with the
     * current track index under the next key; that store is separate from the getPrefs store.
     */
    private static final String STATE_PLAYER_STATE                  = "playerState";
    private static final String STATE_CURRENT_TRACK                 = "currentTrack";
    /**
     * Bundle key for the AudioItem whose info fetch was running; onCreate treats its presence as a
     * fetch in progress and restores pendingTrackItem from it.
     */
    private static final String STATE_GETTING_TRACK_INFO            = "GettingTrackInfo";
    /**
     * Bundle key under which mLastBad7Html is saved and restored, so isNewStatus keeps comparing
     * against the same value after a restart.
     */
    private static final String STATE_LAST_BAD_HTML                 = "LastBad7Html";
    /**
     * Saved so that an open track info dialog and its scroll offset come back after the activity
     * is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO            = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y           = "TrackInfoScrollY";
    /**
     * Saves mStartProgressWhenReady, so a refresh indicator requested before the options menu
     * existed is still shown once onCreateOptionsMenu runs in the new instance.
     */
    private static final String STATE_START_PROGRESS_INDICATOR      = "StartProgressWhenActionReady";
    /**
     * Both flags are saved because, on a restart while the manager is busy, onCreate does not
     * recompute them and relies on these restored values.
     */
    private static final String STATE_NEED_REFRESH_ACTION           = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE        = "PlaylistIsExpandable";
    /**
     * The six track info text keys keep the dialog's content, so the recreated dialog 2 is filled
     * by onPrepareDialog without fetching the metadata again.
     */
    private static final String STATE_TRACK_INFO_TITLE              = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM              = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST             = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR               = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST          = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION        = "TrackInfoDescription";
    /**
     * Saves the mini-player title text; onCreate shows it again through setTrackTitle before any
     * service broadcast arrives.
     */
    private static final String STATE_STATUS_TEXT                   = "StatusText";
    
    // Consts to indicate the origin of an immediate playback Intent
    private static final String LAUNCH_ORIGIN_EXTRA                 = "fromNotification";

    // Consts to indicate autoplay of track
    private static final String AUTOPLAY_EXTRA                      = "AutoPlayTrack";

    // Tag identifying ad parent activities
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Tag passed, together with this activity, to the shared ParentChecker in isParentReachable.
     */
    private static final String APP_TAG                             = "material";

    // Ad parents
    private static final int AD_PARENTS_ARRAY_ID                    = R.array.activity_000_classes;

    private static boolean defaultEnabled                           = true;

    // Request code for the write settings screen
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS  = 50;

    /**
     * Answers through the static parentChecker, which all instances share, keyed by APP_TAG.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, APP_TAG);
    }

    /**
     * Class names come from the string array resource R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(AD_PARENTS_ARRAY_ID);
    }

    /**
     * The type and title reported for analytics; the title is the same string resource used for
     * the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio459787_activity_title);
    }

    /**
     * Fixed answers to hooks the MivorioActivity base class queries: no custom window color,
     * toolbar enabled, not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns the event name used for analytics gathering
     */
    private static String getEventName()
    {
        // Lower-cases "Audio" and appends the suffix, giving "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Layout audio_main must contain the views onCreate looks up, including the recycler, the
     * music_controls stub and the contentAdLayout ad container.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created
     * @param savedInstanceState saved state passed by the OS in cases such as orientation change
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Obtained before anything else because onStart registers every receiver on this manager
        // and onStop unregisters them from it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459787_activity_title);

        // Set only when the saved state holds an unfinished track info fetch; it forces a maximum
        // playlist age of 0 further down.
        boolean gettingTrackInfo = false;

        // The mini-player controls live in a ViewStub; once inflated, the stub is gone from the
        // hierarchy, so a later lookup returns null and the block is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub, which is the id onToolbarSwatchReady looks up.
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Connect handlers to the play and pause buttons
        if (mPlayButton == null) {
            // Play and pause are cached in fields and only looked up when still null;
            // updatePlayPauseButtons uses the same lazy lookup and switches their visibility.
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        // Connect handlers to the prev and next buttons
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        // Previous, next and the two mode indicators are not kept in fields; onClick tells them
        // apart by view id.
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Connect handlers to the shuffle and repeat indicator icons
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the recycler view
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if changes
        // in content do not change the layout size
        // of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        // The recycler gets its layout manager now but no adapter; refreshPlaylistAdapter attaches
        // one once a playlist exists, and saveListState and restoreListScroll work through
        // mLayoutManager.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Initialize the app name resource ID
        if (accentColor == -1) {
            // Computed once per instance; the -1 test keeps a value that is already set.
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restored values are read before the playlist decision below, because the maximum
        // playlist age depends on showingTrackInfo and gettingTrackInfo.
        if (savedInstanceState != null)
        {
            // Retrieve the previous track states
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // mLastBad7Html is restored before the track info dialog can be rebuilt, since
            // onPrepareDialog consults it through isNewStatus.
            mLastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A non-null item here means the progress dialog 3 was open; when the managed dialog
            // is rebuilt, onPrepareDialog(3) restarts the fetch from pendingTrackItem.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                mPlaylist = Audio459787_PlaylistManager.getCurrentPlaylist();
            }
            // Track info text is restored so onPrepareDialog(2) can refill a rebuilt info dialog
            // from these fields.
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Absent when no info dialog was showing at save time, so the scroll offset defaults
            // to the top.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // statusText is shown at once so the mini-player title survives rotation before any
            // service broadcast or connection arrives.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags steer the refresh menu item and the busy-manager branch below.
            mStartProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_INDICATOR);
            mNeedRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);

        }

        // Read the initial launch intent
        Intent initialIntent = getIntent();
        // Extras are read only on a fresh launch; after a recreation mAutoPlayIndex stays -1, so a
        // launch-time autoplay is not repeated on rotation.
        if (initialIntent != null && savedInstanceState == null) {
            // A 0-based track index, or -1 for no autoplay; it is consumed by
            // refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist
            // and a service.
            mAutoPlayIndex = initialIntent.getIntExtra(AUTOPLAY_EXTRA, -1);
            initialIntent.getBooleanExtra(LAUNCH_ORIGIN_EXTRA, false);
        }

        // Cleared on every create; refreshPlaylistAdapter and onServiceConnected start track 0
        // only when it is true.
        mAutoPlayFirstPending = false;
        // While the manager is busy, its broadcast delivers the playlist. Nothing is built here,
        // and mPlaylist stays null (or, for a restored track info fetch, the manager's list) until
        // PlaylistManagerReceiver fills it.
        if (!Audio459787_PlaylistManager.isLoadingOrExpanding(this)) {    // Is a playlist manager loading/expanding/saving the playlist

            // Any expandable playlist items?
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio459787_track_types, R.array.Audio459787_track_files);
            // Playlist.isExpandable decides from the track type and track file arrays whether any
            // item needs the manager's expansion.
            if (mPlaylistIsExpandable) {
                // Some of the playlist items require expanding
                mNeedRefreshAction = true;
                // Reload the static playlist and initiate expansion, if necessary
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 60 * 60 * 24 * 1000;        // Continue in-process update or one day

                // The maximum age is 60 * 60 * 24 * 1000 = 86,400,000 ms, or 0 while track info is
                // showing or being fetched; the manager answers with PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                requestPlaylistLoad(maxAge);
            }
            else {
                // No expandable items - use the static playlist right away
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This builder file name differs from the Audio459787_playlist.json name used for
                // the manager's load and save requests.
                builder.fileName = "Audio459787/playlist_13";
                // fromResources reads four parallel arrays of files, titles, descriptions and
                // types, matched by position.
                builder = builder
                        .fromResources(
                                this,
                                R.array.Audio459787_track_files,
                                R.array.Audio459787_track_titles,
                                R.array.Audio459787_track_descriptions,
                                R.array.Audio459787_track_types
                        );
                // Shuffle and repeat come from the saved preferences, because getShuffleMode and
                // getRepeatMode read them first and mPlaylist is still null here.
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as playlist id, the same id expandPlaylist sets.
                builder.playlistId = getClass().getName();
                mPlaylist = builder.build();
                // On a first create audioService is still null here, so any autoplay request waits
                // for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Playlist manager is loading/expanding/saving the playlist

            // Is this the first load after killing and restarting the app?
            if (savedInstanceState == null) {
                // With no saved state after the process restarted, the flags are recomputed; the
                // chained assignment sets both to the same result.
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio459787_track_types, R.array.Audio459787_track_files);
            }

            // Only an expansion turns on the refresh indicator; a load or save in progress does
            // not.
            if (Audio459787_PlaylistManager.isExpanding(this)) {
                // Playlist is expanding
                // Start the progress indicator
                showRefreshItem();
            }
        }

        // Set the volume controls for the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The display rotation at creation is kept in mDisplayOrientation; it stays -1 when no
        // display is returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayOrientation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tints from the toolbar theme, because no toolbar
        // swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Sets mAccentTint and mDefaultTint and tints the mini-player: accent for play, pause,
     * previous, next, title and both times, and the muted default for the shuffle and repeat
     * indicators. -1 means take the control color of the toolbar theme; since opaque white is also
     * -1 as an int, it cannot be passed as a real tint. Without a toolbar theme attribute, both
     * tints keep their previous values.
     */
    private void applyThemeColors(int defaultAccentTint) {

        if (defaultAccentTint == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                mAccentTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
            }
        }
        else {
            mAccentTint = defaultAccentTint;
        }
        // The default tint starts equal to the accent and is replaced by the muted variant only
        // when a toolbar theme exists.
        mDefaultTint = mAccentTint;

        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarColor = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            mDefaultTint = ThemeUtils.getMutedColor(toolbarColor, mAccentTint);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mAccentTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mAccentTint);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start muted; updateShuffleIcon and updateRepeatIcon switch them to the
        // accent when a mode is active.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
        }


        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mAccentTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int accentTint) {
        // -1 means no bar color; then the mini-player background is left as it is and only the
        // tints are recomputed.
        if (barColor != -1) {
            mToolbarSwatch = barColor;

            // Set the mini-player background color to the toolbar swatch color
            LinearLayout miniPlayer = (LinearLayout)findViewById(R.id.music_controls);
            if (miniPlayer != null) {
                miniPlayer.setBackgroundColor(mToolbarSwatch);
            }
        }

        // accentTint may itself be -1, in which case the tint comes from the toolbar theme as in
        // onCreate.
        applyThemeColors(accentTint);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get the last saved playback mode
        mStreamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!mServiceBound && !mBindRequested) {
            // Set before bindService so a bind is not requested twice while the connection is
            // pending; playTrack sets it too when it binds, and onStop resets it.
            mBindRequested = true;
            // Binding carries the START action and player type 0; the service reports back through
            // mPlaylistConnection.
            Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, Audio459787.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, mPlaylistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!mCacheBound) {
            // The cache service is both started and bound with the same START intent; the binding
            // delivers the AudioCacheService instance to mAudioCacheServiceConnection.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, mAudioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start and stop pair registers it exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            mBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Register a broadcast receiver for audio service messages
        if (mAudioServiceReceiver == null) {
            // These five audio service actions are handled by AudioServiceReceiver, which ignores
            // all of them unless the service is on this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        // Register a broadcast receiver for setting ringtone messages
        if (mSetRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, localFilter);
            }
        }

        // Register a broadcast receiver for playlist manager messages
        if (mPlaylistManagerReceiver == null) {
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR
            // from the playlist manager go to PlaylistManagerReceiver.
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, localFilter);
            }
        }

        // Before the service connects, audioService is null on a first start, so this shows the
        // idle mini-player; onServiceConnected refreshes it again.
        updatePlaybackUi();

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload the playlist, reexpanding it if more than 24 hours old
        if (mPlaylistIsExpandable) {
            // Only expandable playlists are refreshed after a restart, and AdManager.onRestart is
            // called only on that path.
            AdManager.onRestart();

            // An EXPANDED list is expanded afresh, a SAVED list is loaded again if no older than
            // 86,400,000 ms (one day), and any other status leaves the list as it is.
            PlaylistStatus status = Audio459787_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Reexpand the dynamic playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                long maxAge = 60 * 60 * 24 * 1000;        // One day
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Each pause stores the first fully visible row and the current track, so
        // restoreListScroll can return to that row later.
        saveListState();

        // Cleared at every pause and set true by onRetainCustomNonConfigurationInstance, which the
        // system calls after onStop when the activity is recreated for a configuration change.
        mRetainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a running job is not
        // overtaken by a second request.
        if (mPlaylistIsExpandable && !Audio459787_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist in case it has expanded since loading previously
            savePlaylist();
        }

        // The sync task reads this activity's playlist and services from a background thread, so
        // it is cancelled before the services are unbound.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Unbinds when connected or when a bind was requested. mBindRequested is reset together
        // with it so that onStart binds again.
        if (mServiceBound || mBindRequested) {
            unbindService(mPlaylistConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        // The cache connection is unbound unconditionally and mCacheBound cleared, so the next
        // onStart binds it again.
        unbindService(mAudioCacheServiceConnection);
        mCacheBound = false;
        // Receivers are unregistered and their fields nulled, which lets onStart register fresh
        // ones.
        if (audioCacheServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again on the next start.
        mTrackTitleView = null;
        mSeekBar = null;

        // Collapses the refresh indicator and clears mStartProgressWhenReady.
        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled so it does not outlive the activity; pendingTrackItem was
        // already written to the bundle by onSaveInstanceState when a restart is due.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Stopping the blinker ends its ticks, which would otherwise keep changing the time view's
        // visibility.
        mBlinker.stop();
        super.onDestroy();
    }

    /**
     * Called by the OS so the activity can give up the most expensive resources for any
     * imminent configuration change such as when the device rotates between portrait and landscape.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; the object returned is the base class's.
        mRetainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves instance state needed in case there is an immediate restart such as an orientation change
     * @param outState the bundle used to save instance state data, passed in by the OS
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keep track of whether the track info loader is running
        if (pendingTrackItem != null) {
            // Written only when a fetch is pending, because onCreate uses the key's presence to
            // detect an interrupted fetch.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, mLastBad7Html);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view; when no info dialog is showing the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The text fields are saved even when empty or null; Bundle.getString returns null for a
        // null entry, which onPrepareDialog treats as no text.
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saved together so onCreate and onCreateOptionsMenu can restore the refresh item and its
        // indicator state.
        outState.putBoolean(STATE_START_PROGRESS_INDICATOR, mStartProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);

        // statusText is the last text passed to setTrackTitle, whether or not a title view existed
        // then.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    // Restore instance state is done in OnCreate
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onUserLeaveHint() {}
    
    /**
     * Asks the playlist manager to expand the playlist and save it afterwards
     */
    private void expandPlaylist()
    {
        // The manager does the expansion: this builder gets no track arrays, while the four array
        // resource ids go to the manager as intent extras.
        Intent expandIntent = new Intent("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459787_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio459787.this);
        builder.fileName = "Audio459787/playlist_13";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The builder result is handed over through the manager's static current playlist before
        // the service is started, so it is in place when the EXPAND intent arrives.
        Playlist 
           expandablePlaylist = builder.build();
        
        Audio459787_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        // Four resource ids for the parallel arrays of files, titles, descriptions and types, the
        // same arrays onCreate uses for a static list.
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459787_track_files);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459787_track_titles);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459787_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459787_track_types);
        // The manager saves the expanded list to this JSON file because SAVE_AFTER_EXPANDING is
        // true; requestPlaylistLoad and savePlaylist use the same name.
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459787_playlist.json");
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        // Shows the indicator now, or defers it until the options menu exists; PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * Sets or updates the list adapter with the current playlist and handles any pending autoplay
     */
    private void refreshPlaylistAdapter()
    {
        // Without a recycler there is nothing to update, and pending autoplay requests are left
        // for onServiceConnected.
        if (mRecyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap the playlist into it, so
        // listeners and view holders stay.
        if (mRecyclerView.getAdapter() == null)
        {
            // Create an adapter to get the data for the list
            mRecyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    Audio459787.this,
                    mPlaylist,
                    R.layout.audio_list_row_audio459787
            ));
        }
        else
        {
            // Modify the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        // Scroll position is restored after every playlist change, from the per-activity
        // preferences saveListState writes.
        restoreListScroll();

        // Autoplay if the service is idle, or paused on a different playlist
        if (mPlaylist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist.
            // For example, with the service paused on this same playlist, the paused track stays
            // and nothing starts.
            if (mAutoPlayIndex >= 0) {
                boolean samePlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                // isStopped and isPaused come from the service, while samePlaylist compares this
                // playlist with the one the service holds.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(mAutoPlayIndex);
                }
                // Don't autoplay more than once
                mAutoPlayIndex = -1;
            }
            else if (mAutoPlayFirstPending) {
                // Same rule as above, but starting at track 0.
                boolean samePlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever a service is present, even when autoplay was not allowed; without a
            // service both requests wait for onServiceConnected.
            mAutoPlayFirstPending = false;
        }
    }

    //region click and context menu handlers

    /**
     * Handler for a click on a player list row
     * @param position position of the row adapter that was clicked (0-based)
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Starts the clicked track through playTrack, which also moves the playlist's current
        // index.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position
     * @param position Position of the track in the playlist
     */
    private void playTrack(int position)
    {
        // The current index moves even when no service is bound yet, so the list reflects the
        // choice at once.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }
        // The track is taken from the adapter at the same position; without an adapter or an item,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        // The whole playlist goes to the service, and the chosen position travels as TRACK_INDEX
        // on the start intent.
        if (track != null && audioService != null) {
            audioService.setPlaylist(mPlaylist);
            // startIndex 0 and no pending start are set before every start, as in the other places
            // that hand a playlist to the service.
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            // Action and class both come from the service instance, so the intent targets the
            // running service.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            // Fire up the track
            startService(startIntent);
            // Nulling the view makes the next setTrackTitle look it up again.
            mTrackTitleView = null;
            
            // audioService can be set while mServiceBound is false after onServiceDisconnected;
            // then a new bind is requested and the UI waits for onServiceConnected.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(startIntent, mPlaylistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Reached only when bound; refreshes seek bar, times, title and buttons from the
            // service.
            updatePlaybackUi();
        }
    }

    /**
     * Handler for a long click on a player list row - shows a context menu with the click options
     * @param position position of the row adapter that was clicked (0-based)
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both back.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem track = mPlaylist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs voice telephony; notification, alarm and share depend
            // only on their flags.
            if (mRingtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // The notification, alarm and share entries use groups 2, 3 and 4, matching the switch
            // in onContextItemSelected.
            if (mNotificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
                // Cache state is NONE when the cache service is not bound.
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(track.url).state : CacheItem.CacheState.NONE;
                // Checked in order: a cached file offers delete (19); else a queued or downloading
                // file offers cancel (13); else download-and-play (11) and download (12). A cached
                // file offers delete even if its state still reads DOWNLOADING.
                if (audioCacheService != null && audioCacheService.isCached(track.url)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Handler for a selection in the list row context menu
     * @param item selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex;
        String shareText;
        Intent sendIntent;

        // The row position was stored as the item id; the group id selects the action in the
        // switch.
        trackIndex = item.getItemId();
        // Every handled group returns true; unknown groups, and an id of -1, go to the superclass.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 6:     // Track info
                    if (mPlaylist != null) {
                        AudioItem songItem = mPlaylist.getItem(trackIndex);
                        if (songItem != null) {
                            pendingTrackItem = songItem;
                            // showDialog(3) opens the progress dialog, and onPrepareDialog(3)
                            // starts the fetch for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 1:     // Ringtone
                    if (mRingtoneEnabled) {
                        // Setting a sound is a chain: the write-settings grant from
                        // canWriteSettings, then the storage permission, then setAsSound. The
                        // group number 1, 2 or 3 is passed along as the request code.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:     // Notification sound
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:     // Alarm sound
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:     // Share
                    if (mShareEnabled) {
                        // sendIntent stays null when there is no playlist or no item at that
                        // position, so only a toast is shown.
                        sendIntent = null;
                        if (mPlaylist != null) {
                            AudioItem item2 = mPlaylist.getItem(trackIndex);
                            if (item2 != null) {
                                // describeTrack builds the text; the app-name text replaces it
                                // only when the result is empty.
                                shareText = describeTrack(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio459787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio459787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11:        // Download file to cache and play it
                    // Download-and-play first needs the playlist, to read the item and its id.
                    if (mPlaylist == null) {
                        break;
                    }

                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    // Live streams can't be cached
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so two
                        // PendingIntents to the same service stay distinct instead of one
                        // replacing the other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = mPlaylist;
                        String trackTitle = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when non-empty, and a
                        // PendingIntent that asks the manager to load Audio459787_playlist.json.
                        Intent autoplayIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, Audio459787.this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist1.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459787_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio459787_PlaylistManager.createLoadIntent(this, "Audio459787_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Handed to the cache service, which can fire it when the download is
                        // done; flags 0 keep the default PendingIntent behavior.
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the URI and autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        autoplayPendingIntent
                                );
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:        // Download file to cache
                    if (mPlaylist == null) {
                        break;
                    }

                    AudioItem songItem = mPlaylist.getItem(trackIndex);
                    // Live streams can't be cached
                    if (songItem != null && songItem.isDownloadable() && !songItem.streamType.isLive()) {
                        // Plain download with no autoplay, direct when bound or by intent
                        // otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.download(songItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", songItem.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                case 13:        // Cancel cache
                    // Cancelling needs a bound cache service; there is no intent path for it here.
                    if (mPlaylist != null && audioCacheService != null) {
                        AudioItem cancelTrackItem = mPlaylist.getItem(trackIndex);
                        if (cancelTrackItem != null) {
                            audioCacheService.cancelDownload(cancelTrackItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:        // Play this track
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:        // Pause this track
                    // Pause if the item is the current one of the playlist being played
                    if (audioService != null && mPlaylist != null) {
                        // Pause acts only if the service holds this playlist and the chosen row is
                        // its current index. For example, choosing row 3 while row 5 plays does
                        // nothing.
                        boolean pausing = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (pausing) {
                            pausing = mPlaylist.isCurrentIndex(trackIndex);
                            if (pausing) {
                                audioService.startIndex = 0;
                                audioService.setStartPending(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio459787.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:        // Stop this track
                    // Stop if the item is the current one of the playlist being played
                    if (audioService != null && mPlaylist != null) {
                        boolean stopping = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (stopping) {
                            stopping = mPlaylist.isCurrentIndex(trackIndex);
                            if (stopping) {
                                audioService.startIndex = 0;
                                audioService.setStartPending(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio459787.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:        // Reset position of this track
                    if (audioService != null && mPlaylist != null) {
                        boolean updated = false;
                        // On the playing track the service seeks to 0 and the cached progress is
                        // reset; on any other track only the cached progress is reset, which needs
                        // the cache service.
                        if (mPlaylist.isSamePlaylist(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(mPlaylist.getUrl(trackIndex), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(mPlaylist.getUrl(trackIndex), 0);
                            updated = true;
                        }
                        // Rows are redrawn only when something was reset, so the progress shown in
                        // the list matches.
                        if (updated) {
                            // Update the view for progress changes
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:        // Delete this track
                    if (mPlaylist != null) {
                        AudioItem cachedTrackItem = mPlaylist.getItem(trackIndex);
                        if (cachedTrackItem != null) {
                            // Deleting works direct when the cache service is bound, or through a
                            // DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cachedTrackItem.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cachedTrackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Requests the storage permission if needed, then sets the sound
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param position numeric position in the playlist to set as the sound
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        // Store the parms in case confirmation takes place later
        pendingRequestCode = requestCode;
        // The position is stored because the permission result reports only the request code.
        pendingTrackIndex = position;

        // Without the storage grant, a rationale dialog comes first when Android asks for one; its
        // OK sends the request with pendingRequestCode, while its other button or a cancel clears
        // both pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we ask the user about why permission is being requested?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both dialog buttons, so which button was
                                // pressed decides between requesting and clearing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio459787.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        // Processing continues in onRequestPermissionsResult
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            // Without a rationale the request goes straight out; both paths finish in
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(Audio459787.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Processing continues in onRequestPermissionsResult
            return;
        }

        // Permission has already been granted, so go ahead and set the sound
        switch (requestCode) {
            // Codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
            // TYPE_ALARM; other codes do nothing.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the sound is set, so onActivityResult does not repeat the request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
        )
    {
        // OK and Cancel share the listener; back or an outside touch reaches the cancel listener
        // instead.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are this class's sound requests; other codes go to the superclass.
        switch (requestCode) {
            case 1 : {
                // If request is Cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from pendingTrackIndex, which is not in the saved state;
                    // if it is -1 here, setAsSound finds no valid item and shows the
                    // could-not-get-item toast.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                // If request is Cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                // If request is Cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared whatever the result, so a later settings return cannot replay this request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always explains first; OK opens the system write-settings screen for this package, and the
     * answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Store the parms in case confirmation takes place later
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                // The result code is MY_PERMISSIONS_REQUEST_WRITE_SETTINGS (50),
                                // which onActivityResult matches before checking canWriteSettings
                                // again.
                                startActivityForResult(settingsIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                // Processing continues in onActivityResult
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Starts true so devices below API 23 (M) pass without a check.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission is always granted on earlier Android releases
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows the track info dialog for the given track
     * @param songItem track to show
     * @param metadata stream info for the track, or null if none
     */
    private void showTrackInfo(final AudioItem songItem, final ShoutcastMetadata metadata)
    {
        // Clearing both first means a later onPrepareDialog(3) finds nothing pending and removes
        // the dialog instead of fetching again.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The work is posted to mUiHandler, which was created on the main thread with the
        // activity, so the dialogs and fields change on that thread whichever thread calls this.
        if (mUiHandler != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);

                    // ShoutcastMetadata.empty() is compared by identity and marks the fallback case with
                    // no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Lines are joined with the system line separator.
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A stream song title is added under the track title with a blank line
                            // between. For example, title "Station" and song "Song" give
                            // "Station", an empty line, then "Song".
                            trackInfoTitle = songItem.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = songItem.title;
                        }
                        // Five lines: offline when status is 0, otherwise online; current and
                        // unique listeners; peak listeners; maximum listeners; bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = songItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item whatever the metadata source.
                    trackInfoDescription = songItem.description;
                    // A new info dialog starts at the top; only a restored dialog keeps an older
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog once per dialog and onPrepareDialog each
                    // time it is shown, which fills the views from the fields set above.
                    showDialog(2);
                    isNewStatus(songItem.url);
                }
            });
        }
    }

    /**
     * Returns true if the given HTML differs from the last bad one
     * @param html HTML representing the latest version of information
     */
    private boolean isNewStatus(String html)
    {
        // True when html is non-null and differs from mLastBad7Html; with mLastBad7Html null, any
        // non-null html counts as new.
        boolean isNewStatus = html != null && !html.equals(mLastBad7Html);
        return isNewStatus;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2: // Track Info Dialog
                // The view is kept in trackInfoView for onPrepareDialog and for the scroll offset
                // saved in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(Audio459787.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio459787.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both closing paths clear showingTrackInfo, so a later restart does
                            // not restore the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3: // Show progress while getting track info
                // The indeterminate progress dialog stays up until showTrackInfo removes it or the
                // user cancels it.
                ProgressDialog progressDialog = new ProgressDialog(Audio459787.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task, forgets the item and removes the dialog; when
                        // no task exists, the dialog is only dismissed and pendingTrackItem stays
                        // set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio459787.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Other ids are left to the base Activity.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track Info Dialog
                // Only filled while an info dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream status and description each show heading, line
                    // and text only when their text is non-empty; otherwise all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHeadingView != null) {
                            shoutHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutLineView != null) {
                            shoutLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutView != null) {
                            shoutView.setText(trackInfoShoutcast);
                            shoutView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutHeadingView != null) {
                            shoutHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutLineView != null) {
                            shoutLineView.setVisibility(View.GONE);
                        }
                        if (shoutView != null) {
                            shoutView.setVisibility(View.GONE);
                        }
                    }

                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the pending layout pass
                                // gives the scroll view its content; it is restored only when a
                                // description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // Getting Track Info dialog

                // With nothing pending, such as after a fetch finished, the dialog is removed on
                // the next turn of the main loop instead of fetching.
                if (pendingTrackItem == null) {
                    if (mUiHandler != null) {
                        // Removal is posted rather than done inside this prepare callback.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Start or restart getting the track info
                final AudioItem songItem = pendingTrackItem;

                // Live streams get their info from the stream's metadata
                if (songItem.streamType.isLive()) {
                    // Managed dialogs are rebuilt after a restart, so this also restarts a fetch
                    // restored in onCreate. Live streams are fetched only when the URL differs
                    // from mLastBad7Html; otherwise the empty-metadata fallback runs at once.
                    if (isNewStatus(songItem.url)) {
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                showTrackInfo(songItem, info);
                            }
                        };

                        // The task is kept in trackInfoTask so onDestroy or a cancel of the
                        // progress dialog can stop it.
                        ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{songItem.url});
                    }
                    else {
                        // Fall back to the track detail info without metadata
                        showTrackInfo(songItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Both non-live paths report through the same listener into showTrackInfo.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata info) {
                            showTrackInfo(songItem, info);
                        }
                    };

                    // Is the track an asset of this app?
                    if (songItem.isAsset()) {
                        // Assets are opened here on the calling thread, and the descriptor is
                        // passed to the task.
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // The playlist folder is prefixed when set. For example, folder
                            // "music" and url "a.mp3" give "music/a.mp3".
                            String assetFilePath = songItem.url;
                            // Include asset folder path if it's set
                            String assetFolder = mPlaylist != null ? mPlaylist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilePath = assetFolder + "/" + assetFilePath;
                            }
                            // openFd throws IOException for a missing asset, which leads to the
                            // fallback below.
                            AssetFileDescriptor assetFD = getAssets().openFd(assetFilePath);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the dialog shows the item
                            // without metadata.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mUiHandler != null) {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fall back to showing the track info without metadata
                                        showTrackInfo(songItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Must be a remote file - try to get its info
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                        // Any other non-live item is treated as remote and its info fetched from
                        // its URL.
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{songItem.url});
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        // Permission for write settings
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The settings screen returns no grant of its own, so the grant is read again here.
            if (canWriteSettings()) {
                // With both pending fields set, the chain continues to the storage permission
                // step; if the grant is still missing, both are cleared.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns true if the device can make voice calls (or the telephony service is unavailable)
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as voice-capable; only PHONE_TYPE_NONE means no voice
        // calls.
        boolean voiceTelephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return voiceTelephony;
    }

    /**
     * Sets the item at the given index as a ringtone, notification sound or alarm sound
     * @param index 0-based numeric index of an item in the playlist
     * @param type RingtoneManager type of the sound
     */
    private void setAsSound(int index, int type)
    {
        // Checks run in order: storage mounted, a playlist present, a valid index, a non-live
        // item, and for ringtones voice telephony. The first failure shows a toast and nothing is
        // set.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio459787.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (mPlaylist != null) {
            // An invalid index, such as -1 from a lost pending position, leaves item null and
            // leads to the could-not-get-item toast.
            if (mPlaylist.isValidIndex(index)) {
                item = mPlaylist.getItem(index);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    // No ringtones for live stream
                    Toast.makeText(Audio459787.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasVoiceTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio459787.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                    // SetRingtoneReceiver.
                    Intent setToneIntent = new Intent(Audio459787.this, SetRingtoneService.class);
                    setToneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    setToneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    setToneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setToneIntent);
                }
            }
            else{
                Toast.makeText(Audio459787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio459787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String name = null;

        // Values match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
        // (4).
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Any other value throws IllegalArgumentException; setAsSound is called in this
                // class only with those three types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Returns true if external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only storage is reported as not mounted.
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return mounted;
    }

    /**
     * Returns the "listening to" text for a track
     * @param item the track to describe
     * @return text with the track's title, artist, album, year and public URL where available
     */
    private String describeTrack(AudioItem item)
    {
        // Null item gives an empty body, still wrapped in the listening_to string at the end.
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts go in brackets, comma-separated, in the order artist, album, year.
                // For example, title "Song", artist "A", year "1999" give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // A shareable URL is appended after a space.
                if (item.isUrlShareable()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.url;
                }
            }
            else {
                // With no title, the URL stands alone, or an empty string when it is missing too.
                s = item.url;
                if (s == null || s.length() == 0) {
                    s = "";
                }
            }
        }
        // Every result, even an empty body, is passed through the listening_to format string.
        s = getString(R.string.listening_to, s);
        return s;
    }

    //endregion

    //region playlist management

    /**
     * Shows a short toast with the given message, reusing the same toast
     * @param msg text to show
     */
    private void showToast(final String msg)
    {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {

            // One Toast is created and reused, so a quick run of mode changes updates the same
            // toast's text.
            if (mToast == null) {
                mToast = Toast.makeText(Audio459787.this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    //region Control handlers

    @Override
    public void onClick(View sourceView)
    {
        if (sourceView == null) {
            return;
        }

        Intent intent;

        // Dispatch is by view id; play, pause and stop need a service, and without one the click
        // does nothing.
        int viewID = sourceView.getId();
        if(viewID == R.id.play)
        {
            // The service gets mPlaylist, which may be null, before the PLAY intent.
            if (audioService != null) {
                audioService.setPlaylist(mPlaylist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio459787.this, audioService.getClass());
                // Starts at the playlist's current index, for example 3 sends TRACK_INDEX 3, or 0
                // when there is no playlist.
                int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // Fire up the track
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewID == R.id.pause)
        {
            // Pause and stop go to the service as intents whichever playlist it holds.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio459787.this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewID == R.id.stop)
        {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio459787.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewID == R.id.prev) {
            // While the service is on this playlist, the service moves to the previous track;
            // otherwise only this playlist's current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, Audio459787.this, audioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                // Moving the local index does not start playback.
                mPlaylist.previous();
                RecyclerView.Adapter recyclerAdapter = mRecyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio459787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewID == R.id.next)
        {
            // Next follows the same rule, with AdvanceReason.MANUAL for the local move.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio459787.this, audioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                // The MANUAL reason is passed to the playlist's own next logic.
                mPlaylist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = mRecyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio459787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.indicator_shuffle)
        {
            ShuffleMode newShuffleMode;
            String message;
            // The indicator toggles between SEQUENTIAL and SHUFFLE, based on the saved or current
            // mode.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                newShuffleMode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newShuffleMode, message);
        }
        else if (viewID == R.id.indicator_repeat)
        {
            RepeatMode nextRepeatMode;
            RepeatMode currentRepeatMode = getRepeatMode();

            String message;

            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (currentRepeatMode) {
                case OFF:
                    nextRepeatMode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    nextRepeatMode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    nextRepeatMode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(nextRepeatMode, message);
        }
    }

    /**
     * Applies the mode to the service and to mPlaylist, redraws the icon and stores the mode; a
     * toast shows only when message is non-empty, so the options menu, which passes null, shows
     * none.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);

        // Save the value for use on the next run
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // commit writes synchronously, so the mode is stored before this returns.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and shuffles it for SHUFFLE, then does the same for the
     * service's list, redraws the icon and stores the mode.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String message)
    {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // The service may hold another playlist, which also gets the mode.
        Playlist 
           alsoPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (alsoPlaylist != null) {
            alsoPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no mPlaylist or
                // isIdenticalTo(mPlaylist) is false, so a list identical to the one shuffled above
                // is not shuffled a second time.
                if (mPlaylist != null ? !alsoPlaylist.isIdenticalTo(mPlaylist) : true) {
                    // Shuffle the contents
                    alsoPlaylist.shuffle();
                }
            }
        }
        // Switching to SEQUENTIAL changes only the mode and the icon; no order is restored here.
        updateShuffleIcon(newShuffleMode);

        // Save the value for use on the next run
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //endregion

    /**
     * Retrieves the saved shuffle mode if one exists, otherwise the value from the playlist or audio service
     * @return playlist playback mode
     */
    private ShuffleMode getShuffleMode()
    {
        // loadSavedShuffleMode returns null only when getPrefs is null; otherwise it yields the
        // saved mode or SEQUENTIAL, so the fallbacks below run only without preferences.
        ShuffleMode playMode = loadSavedShuffleMode();
        if (playMode == null) {
            if (mPlaylist != null) {
                playMode = mPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            }
            else {
                playMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Retrieves the saved repeat mode if one exists, otherwise the value from the playlist or audio service
     * @return repeat playback mode
     */
    private RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: saved value or OFF; the playlist, service and OFF
        // fallbacks run only without preferences.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode
     * @return the saved mode or null if no preferences are available
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode playbackMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Get the saved playback mode if one exists
            String defaultMode = ShuffleMode.SEQUENTIAL.name();
            // The default name makes a store with no entry read as SEQUENTIAL.
            String savedMode = preferences.getString(STATE_PLAYLIST_MODE, defaultMode);
            // valueOf throws IllegalArgumentException for text that is not a constant name.
            playbackMode = ShuffleMode.valueOf(savedMode);
        }
        return playbackMode;
    }

    /**
     * Returns the saved repeat mode
     * @return the saved mode or null if no preferences are available
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Get the saved repeat mode if one exists
            String defaultMode = RepeatMode.OFF.name();
            String savedMode = preferences.getString(STATE_REPEAT_MODE, defaultMode);
            // valueOf throws IllegalArgumentException for text that is not a constant name.
            repeatMode = RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    /**
     * Returns the preferences object used to store user settings for this activity
     * @return object from which saved user settings can be retrieved
     */
    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE; this named store is separate from the per-activity
        // getPreferences store used for the list position.
        SharedPreferences prefs = getSharedPreferences(
                                        INTERNAL_DB_NAME
                                        ,0
                                    );
        return prefs;
    }
    
    /**
     * Returns true if the service is playing from the current playlist
     */
    private boolean isPlayingThisPlaylist()
    {
        // True only with a service and a playlist that isSamePlaylist matches; it holds whether
        // the service is playing, paused or stopped.
        boolean playing = false;
        if (audioService != null) {
            if (mPlaylist != null) {
                Playlist 
                musicPlaylist = audioService.getPlaylist();
                playing = mPlaylist.isSamePlaylist(musicPlaylist);
            }
        }
        
        return playing;
    }
    
    /**
     * Restores the last scroll setting visible in the list
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Saves the currently scrolled position in the list
     */
    private void saveListState()
    {
        if (mLayoutManager != null) {
            // NO_POSITION (-1), when no row is fully visible, is stored as 0.
            int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            // Uses getPreferences(MODE_PRIVATE), the per-activity store that restoreListScroll
            // reads.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstPos);
                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    if (mPlaylist != null) {
                        editor.putString(STATE_PLAYER_STATE, mPlaylist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }
    
    //endregion Playlist management

    //region Options menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with the share icon; otherwise
        // it is removed from the menu.
        if (mShareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh item based on whether the playlist is expandable
        if (mNeedRefreshAction) {
            // The item is kept for showRefreshItem and hideRefreshItem; without a refresh action
            // it is removed and the field nulled, so those methods only touch the pending flag.
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress if something was expanding before the menu was ready
            if (mStartProgressWhenReady) {
                // A refresh indicator requested before the menu existed is shown now.
                showRefreshItem();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes menu creation.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                item = shuffleModeMenu.findItem(currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode nextRepeatMode = getRepeatMode();
                int repeatModeMenuID;
                // ONE_TRACK and ALL_TRACKS have their own items; every other value checks off.
                switch (nextRepeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuID = R.id.repeat_mode_off;
                        break;
                }
                item = repeatModeMenu.findItem(repeatModeMenuID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A true result ends handling here; false passes the item on to the superclass.
        boolean retval = true;

        switch (item.getItemId()) {
            // The scroll position is saved before re-expanding so restoreListScroll can return to
            // it when the new list arrives.
            case R.id.refresh:            // Refresh the list by reexpanding it
                // Save the state so it can be restored when it reappears
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they return false and the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            // Shuffle items apply the mode but still return false, so the superclass also gets
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio459787.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio459787.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:        // Send the track name via social media

                // Text is chosen in order: the service's now-playing text with a shareable URL,
                // else the playlist's current track through describeTrack, else the app name.
                String trackName = "";

                // If playing, share the current track
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Uses the service's loaded track even when the service is on another
                    // playlist.
                    String podcastTitle = audioService.getNowPlayingText();
                    // The no_track placeholder and empty text are not shared as a title.
                    if (podcastTitle != null && podcastTitle.length() > 0 && !podcastTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, podcastTitle);
                    }
                    AudioItem liveStreamItem = audioService.getCurrentItem();
                    if (liveStreamItem != null && liveStreamItem.isUrlShareable()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += liveStreamItem.url;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Reached only without a loaded service track and with a current index other
                    // than -1.
                    trackName = describeTrack(mPlaylist.getCurrentItem());
                }

                // Fall back on the app name if current track's title is not available
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(Audio459787.this, accentColor));
                }

                // Create the intent
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);

                break;
            default:
                retval = false;
                break;
        }
        // The superclass is asked only when this method returned false.
        return retval || super.onOptionsItemSelected(item);
    }
    
    //endregion
    
    //region Service connection and broadcast handlers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped unless the service is on this playlist, so another
            // screen's playback leaves this mini-player alone.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf turns the STATE extra back into a PlaybackState and throws for unknown
                // text.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's title and the pause button, and resets the
                    // seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play and clears the title unless
                    // it is already the no_track text.
                    case Stopped:
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole mini-player, including the seek bar updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the elapsed time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            // Paused is the only state that starts the blinker. stopBlinking,
                            // used by the other states, stops it.
                            mBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the view for progress changes
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                // Any state change redraws the rows so their play state indicators follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the cached seek bar; after onStop it is null until
                // updatePlaybackUi runs again.
                if (mSeekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    // No text - show no track
                    text = getString(R.string.no_track);
                }
                else {
                    // While the service is stopped, a new title replaces a real one with an empty
                    // string.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        // Clear the text if stopped and a track was shown
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A sync task starts on LOADED only if none exists or the previous one finished, so
            // two never run at once.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (mCacheSyncTask == null || mCacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                // The task reads everything through its activity field, which is set before
                // execute.
                mCacheSyncTask = new CacheSyncTask();
                mCacheSyncTask.activity = Audio459787.this;
                mCacheSyncTask.execute();
            }
            // Every one of the three cache broadcasts redraws the rows.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }        
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Processes messages from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // same is computed before mPlaylist is replaced, so it compares the service's list
            // with the old one; a service with no list also counts as same.
            boolean same;
            if ("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing this playlist, or no playlist at all?
                same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(mPlaylist));
                // Get the saved playback and repeat modes before overwriting the default
                RepeatMode previousRepeatMode = getRepeatMode();
                ShuffleMode previousShuffleMode = getShuffleMode();

                // The manager hands the list over through its static current playlist; a null list
                // leaves everything as it was.
                Playlist receivedPlaylist = Audio459787_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    mPlaylist = receivedPlaylist;

                    // Restore the user's last-saved modes
                    mPlaylist.repeatMode = previousRepeatMode;
                    mPlaylist.shuffleMode = previousShuffleMode;
                    // updateServicePlaylist aligns the current track with the service before the
                    // adapter shows the new list.
                    updateServicePlaylist(mPlaylist);
                    refreshPlaylistAdapter();

                    // Update the icons based on the modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    // When same, the service gets this list again, so it plays the loaded list
                    // even if updateServicePlaylist returned early.
                    if (same) {
                        // Update the service
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the elapsed time blink again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist - expand it
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service playing this playlist, or no playlist at all?
                same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(mPlaylist));
                // Get the saved playback and repeat modes before overwriting the default
                RepeatMode previousRepeatMode = getRepeatMode();
                ShuffleMode previousShuffleMode = getShuffleMode();

                // Same hand-over as for a loaded list, but without a save here, since
                // expandPlaylist asks the manager to save after expanding.
                Playlist receivedPlaylist = Audio459787_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    mPlaylist = receivedPlaylist;

                    // Restore the user's last-saved modes
                    mPlaylist.repeatMode = previousRepeatMode;
                    mPlaylist.shuffleMode = previousShuffleMode;
                    updateServicePlaylist(mPlaylist);
                    refreshPlaylistAdapter();

                    // Update the icons based on the modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // As in the loaded case, a service that was on this list or on none is given
                    // the new list.
                    if (same) {
                        // Update the service
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator is hidden even if no list was handed over.
                hideRefreshItem();
            } else if ("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is read back with PlaylistStatus.valueOf, which throws for
                // unknown text.
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
                    switch (statusValue) {
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error changes the UI, by hiding the refresh indicator;
                        // load and save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the current track of the service's playlist selected in the given new playlist,
     * then hands the new playlist to the service
     * @param playlist the newly loaded or expanded playlist
     */
    private void updateServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            // A service with no playlist simply receives the new one below.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verify();
                // Both callers assign mPlaylist = playlist before calling, so this compares the
                // service's list with the new one.
                if (!currentPlaylist.isIdenticalTo(mPlaylist)) {
                    // If the service holds a different playlist, it keeps it and this method
                    // returns without handing anything over.
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Search for the original track in the new playlist
                    int searchIndex = currentPlaylist.getCurrentIndex();
                    // The stored index is trusted only if the new playlist's item there is the
                    // service's current item. Otherwise the track is searched by item, then by uri.
                    // With no current item or no match, the new playlist's index is left as it is.
                    if (searchIndex == -1 || !AudioItem.areSameTrack(playlist.getItem(searchIndex), audioService.getCurrentItem())) {
                        // The index kept by the service's list is used only if the new list has
                        // the service's current item there; otherwise the item is searched, then
                        // its URL. For example, the service at index 4 whose track now sits at
                        // index 6 moves the new list to 6.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // indexOf and indexOfUrl return -1 when not found, and isValidIndex
                            // then leaves the new list's index unchanged.
                            searchIndex = playlist.indexOf(currentAudioItem);
                            if (searchIndex == -1) {
                                // Attempt to find the current track by URL
                                searchIndex = playlist.indexOfUrl(currentAudioItem.url);
                            }
                        } else {
                            searchIndex = -1;
                        }
                    }

                    // Only a valid index is applied.
                    if (playlist.isValidIndex(searchIndex)) {
                        playlist.setCurrentIndex(searchIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Set the playlist in the background audio service
            audioService.setPlaylist(playlist);
            // startIndex is reset each time the service is given a list, as everywhere else in
            // this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Monitors the Audio Service connection, performing needed initialization and cleanup as changes occur
     */
    private ServiceConnection mPlaylistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to the service - cast the binder to the local derived class
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service instance; audioService stays set after a
            // disconnect and is cleared only in onDestroy.
            audioService = (AudioService) binder.serviceReference.get();
            // Marks the binding live, which playTrack checks before binding again.
            mServiceBound = true;

            // The mini-player is refreshed first, from whatever the service is doing now.
            updatePlaybackUi();

            // A service paused on this playlist makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (mBlinker != null) {
                        mBlinker.start();
                    }
                }
            }

            // Update the playlist in the background audio service
            if (mPlaylist != null && audioService != null) {
                // Autoplay is judged before any playlist exchange, with the rule
                // refreshPlaylistAdapter uses: stopped, or paused on a different list.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !mPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // When the service already has a non-empty list, only a matching one is adopted
                // and a different one is left alone; with no list or an empty one, the service is
                // given this list.
                Playlist receivedPlaylist = audioService.getPlaylist();
                if (receivedPlaylist != null && receivedPlaylist.size() != 0) {
                    // Use the service's playlist if it's the same one
                    if (mPlaylist.isSamePlaylist(receivedPlaylist)) {
                        // The activity adopts the service's own list object, so both share its
                        // current index and state.
                        mPlaylist = receivedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        
                        // Update the display
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mPlaylist);
                        }
                    }
                }
                else {
                    // Give the service this playlist
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // Autoplay deferred from refreshPlaylistAdapter runs here with the same idle check
                // that refreshPlaylistAdapter applies.
                if (mAutoPlayIndex >= 0) {
                    // A deferred autoplay is consumed here whether or not it was allowed, so it
                    // runs at most once.
                    if (autoPlayAllowed) {
                        playTrack(mAutoPlayIndex);
                    }
                    mAutoPlayIndex = -1;
                    mAutoPlayFirstPending = false;
                }
                else if (mAutoPlayFirstPending) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    mAutoPlayFirstPending = false;
                }
            }

            // Update the icons based on the modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value.
            mServiceBound = false;
        }
    };

    /**
     * Monitors the Audio Cache Service connection
     */
    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to the service - cast the binder to the local derived class
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference is cast to the cache service and marks the cache binding
            // live.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            mCacheBound = true;

            // The cache file is selected before the merge with this screen's own cache file name.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio459787_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and mLoader; audioCacheService keeps its last value.
            mCacheBound = false;
            mLoader = null;
        }
    };

    //endregion Service connection and broadcast handlers

    /**
     * Updates the mini-player for the current state of the audio service
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, because onStop nulls the field.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // Is the audio service idle, no playlist to reflect in the UI?
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Idle or another playlist: the bar is disabled and reset, times read 0:00, the
                // title shows no_track, blinking stops and the rows are redrawn.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                // Update the playlist icons
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else {
                // The bar is enabled whenever the service is on this playlist, even with no loaded
                // track.
                mSeekBar.setEnabled(true);

                // Is there a currently loaded track?
                if (audioService.isTrackLoaded()) {
                    // Update the current time and duration in the mini-player
                    mSeekBar.setMax(audioService.getDuration());
                    
                    // Update the player display
                    if (mTrackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when no title view is cached,
                        // no text is set or the text is no_track, so a title from a broadcast is
                        // not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the thumb of the seek bar
                    int position = audioService.getCurrentPosition();
                    // Position -1 shows 0:00 at the start of the bar.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration -1 shows 0:00 as the total time.
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTimeText(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If playing, keep the progress up to date
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs after 1000 ms and keeps rescheduling
                        // itself until playback stops.
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                    
                } else {
                    // No track to update - clear any progress bar state
                    mSeekBar.setProgress(0);
                }
                // A new listener is set on every refresh; only user moves seek the service, and
                // only while it is on this playlist.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The elapsed time text follows the thumb even when the service is not on
                        // this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                
                // Buttons follow whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the Play and Pause ImageButtons depending on the current playback state
     * @param playing true if currently playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playbackUnderControl = false;
        
        // Pause shows only while playing this playlist; in every other case play shows instead.
        if (playing && isPlayingThisPlaylist()) {
            playbackUnderControl = true;
        }

        // Update the play button showing/hidden state
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }

        // Exactly one of the two buttons is visible after each call.
        if (mPlayButton != null) {
            if (playbackUnderControl) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button showing/hidden state
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playbackUnderControl) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }        
    }

    /**
     * Updates the shuffle indicator for the given mode
     * @param shuffleMode current shuffle mode
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL and any
            // other value restore the shuffle icon with the muted tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator for the given mode
     * @param repeatMode current repeat mode
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK shows the repeat-one icon in the accent tint; ALL_TRACKS shows the repeat
            // icon, ending with the SRC_IN accent filter; OFF and other values use the repeat icon
            // in the muted tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(mAccentTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mDefaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the progress on the refresh menu item, or remembers to do so once the menu is ready
     */
    private void showRefreshItem()
    {
        // With the refresh item present, its action view is expanded now; otherwise
        // mStartProgressWhenReady remembers the request for onCreateOptionsMenu.
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartProgressWhenReady = false;
            return;
        }
        mStartProgressWhenReady = true;
    }

    /**
     * Hides the progress on the refresh menu item
     */
    private void hideRefreshItem()
    {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        // The pending request is cleared too, so a later onCreateOptionsMenu does not show the
        // indicator.
        mStartProgressWhenReady = false;
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist() 
    {
        Intent refreshIntent = new Intent("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.action.SAVE", null, this, Audio459787_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459787_playlist.json");
        // The list goes through the manager's static current playlist before the SAVE intent
        // starts the service.
        Audio459787_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(refreshIntent);
    }

    private void requestPlaylistLoad(long maxDataAge) {
        // Load the static playlist
        Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio459787.PlaylistManager.action.LOAD", null, this, Audio459787_PlaylistManager.class);
        // Same file name as the save and expand requests, so the load reads what those wrote.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459787_playlist.json");
        // The age limit in milliseconds; onCreate passes 86,400,000 or 0, and onRestart
        // 86,400,000.
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAge);
        startService(loadIntent);
    }

    /**
     * Sets the contents of the total time field
     * @param timeDesc formatted time
     */
    private void setTotalTimeText(String timeDesc)
    {
        // Get a reference to the total time view if not set yet
        if (mTotalTimeView == null) {
            // The view is looked up on first use and then cached.
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeDesc);
        }
    }

    /**
     * Sets the contents of the elapsed time field
     * @param timeDesc formatted time
     */
    private void setCurrentTimeText(String timeDesc)
    {
        // Get a reference to the elapsed time view if not set yet
        if (mCurrentTimeView == null) {
            // Cached on first use; stopBlinking needs this reference before it acts.
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeDesc);
        }
    }

    /**
     * Sets the track title
     * @param title name of the track
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored before the view lookup, so it is saved in onSaveInstanceState even
        // when no view exists.
        statusText = title;

        // Get a reference to the track title view if not set yet
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the elapsed time visible
     */
    private void stopBlinking()
    {
        // Acts only when both references exist; setCurrentTimeText sets mCurrentTimeView on first
        // use.
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            // In case the blinker was stopped while the time was hidden
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the cached file with the given name exists
     * @param fileName name of the cached file
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise the file must
        // exist in the service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True from showTrackInfo until the info dialog is closed or cancelled; onCreate also uses it
     * to request a maximum playlist age of 0.
     */
    boolean showingTrackInfo;

    private Toast mToast = null;

    /* Menu items */
    private MenuItem mRefreshMenuItem;

    /* Playback state */
    private boolean mRetainedForConfigChange;

    // Menu state
    private int mToolbarSwatch;
    /**
     * Starting tints, used until applyThemeColors replaces them from the toolbar theme or a
     * swatch.
     */
    private int mAccentTint = 0xdfffffff;
    private int mDefaultTint = 0xdfffffff;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader mLoader;
    /**
     * volatile makes a write from any thread visible to the isNewStatus comparison.
     */
    volatile String mLastBad7Html;

    /* Track info dialog */
    View trackInfoView;
    /**
     * Text and scroll offset of the info dialog, set by showTrackInfo, read by onPrepareDialog and
     * kept across restarts in the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending; set from the context menu and cleared by showTrackInfo, a
     * failed asset open, a cancelled progress dialog and onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so it can be cancelled.
     */
    MetadataTask trackInfoTask;

    /* Broadcast receivers */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    
    /* Broadcast senders */
    private LocalBroadcastManager mBroadcastManager;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    /**
     * Created with the activity on the main thread, so posted work runs on that thread.
     */
    private final Handler mUiHandler = new Handler();
    
    /**
     * Variable to hold a service binder if one bound, otherwise null
     */
    private AudioService audioService;
    /**
     * Set on cache connection; null until then, and each cache action checks it and falls back to
     * an intent or does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean mCacheBound;

    // Value displayed for the track duration (e.g. total time) in the player's mini view
    private TextView mTotalTimeView;
    /**
     * Elapsed time view, cached on first use and changed by the blinker.
     */
    private TextView mCurrentTimeView;

    // Track title shown by the player in its mini view
    private TextView mTrackTitleView;

    /**
     * The recycler and its layout manager are created in onCreate before any playlist exists.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Null until built in onCreate or received from the manager; it can be replaced by the
     * service's own list in onServiceConnected.
     */
    private Playlist mPlaylist;

    /**
     * True when the refresh indicator was requested before the options menu existed.
     */
    private boolean mStartProgressWhenReady;
    private boolean mNeedRefreshAction;         // True if refresh option needed in Options Menu
    /**
     * True when some track needs the manager's expansion; it decides the load, save and restart
     * paths.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Task that syncs the cache states of the playlist items
     */
    private CacheSyncTask mCacheSyncTask;

    /**
     * Row to autoplay from the launch intent, or -1; consumed once a playlist and a service both
     * exist.
     */
    private int mAutoPlayIndex = -1;

    /**
     * mServiceBound is true from onServiceConnected until disconnect or onStop; mBindRequested is
     * true from a bind request until onStop.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;

    /**
     * Replaced in onStart by the player type from PodcastPreferences.
     */
    private PlayerType mStreamMode = PlayerType.STREAM;

    /**
     * Menu feature flags: context menu entries for ringtone, notification and alarm, share in the
     * row menu and in the options menu.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    private boolean mShareMenuEnabled = true;

    /**
     * Text for the current song or song in process of loading
     */
    private String statusText;

    /**
     * When true, track 0 is started once playlist and service are ready, under the same idle rule
     * as mAutoPlayIndex.
     */
    private boolean mAutoPlayFirstPending;

    /**
     * Cached by updatePlaybackUi and nulled in onStop; the broadcast handlers and progressUpdater
     * skip the bar while it is null.
     */
    private SeekBar mSeekBar;

    /**
     * Blink phase: starting false, the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Rotation read in onCreate, or -1 when no display was returned.
     */
    private int mDisplayOrientation = -1;

    /**
     * Timer that blinks the elapsed time
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the visibility. stopBlinking restores VISIBLE when it stops the
            // timer.
            if (mCurrentTimeView != null) {
                // With blinkVisible false, the tick sets INVISIBLE and flips it to true; the next
                // tick sets VISIBLE.
                if (blinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            // Nothing is updated or rescheduled once the service or the seek bar is gone, which
            // ends the loop.
            if (audioService != null) {
                if (mSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Position -1 is passed to the bar, which clamps it to 0, and the time
                        // reads 0:00.
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule this runnable again while playing
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while the service reports playing.
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the cache states of the playlist items in the background
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the receiver before execute; all reads go through it, since the task runs on a
         * background thread.
         */
        Audio459787 activity;

        /**
         * Redraws the rows only when not cancelled and the background pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Goes through every playlist item and makes its cache entry agree with the files on disk
         * and with the service's playback.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            // Without a cache service or a playlist, changed stays false and nothing is touched.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and auto-download settings are read once for the whole pass.
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, playback states are also updated; without one, only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), which isSameTrack below compares each track against.
                    boolean playingThisPlaylist = activity.mPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example from onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            // Only tracks that already have a cache entry get their flags and
                            // states checked.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, or falls back to NONE.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is the one read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.streamType.isLive()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry is set to STOPPED when it is
                                    // not the service's current track on this playlist.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left untouched otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current track is skipped without marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only the downloaded flag and DOWNLOADED state are checked
                    // against the disk, as above.
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An entry whose file is present is left as it is and does not
                                    // count as a change.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    // Entries neither flagged nor in DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The change flag is handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }

}
