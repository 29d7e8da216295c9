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
 * Button clicks arrive through onClick, row taps through onItemClick and row long-presses through
 * onCreateItemContextMenu, because the activity passes itself as all three listeners when it
 * creates the PlaylistAdapter.
 */
public class Audio461691
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable hands it this
     * activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev704580.app868486.R.array.activity_000_classes);
    }

    /**
     * -1 marks "not looked up yet"; onCreate replaces it with the app accent color, which is later
     * passed to AppUtils.getAppName when share text has nothing better to say.
     */
    int accentColor = -1;
    /**
     * The three receivers are null while unregistered: onStart creates and registers each one only
     * if its field is null, and onStop unregisters and nulls it, so the null check doubles as the
     * registration flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds the field can still point at the last service instance.
     */
    private AudioService audioService;

    // Activity state
    private Playlist playlist;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, which resets
     * it.
     */
    private boolean configRetained;

    // Pending info for permission requests
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(com.mivorio.dev704580.app868486.R.string.Audio461691_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    private int toolbarSwatchColor;
    /**
     * Starting values only; applyToolbarColors overwrites activeColor when a color or toolbar
     * theme is available. activeColor paints the transport buttons and labels and the shuffle or
     * repeat icon when that mode is on; inactiveColor paints those two icons when the mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev704580.app868486.R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: control-bar stub, button listeners, list view, state
     * restored from the bundle, intent extras, then the playlist, volume stream, ad and toolbar
     * colors. The playlist step has three paths: if the manager is already loading or expanding,
     * the screen waits for its broadcast; if the resources have expandable entries, it asks the
     * manager for a saved copy; otherwise it builds the playlist synchronously and shows it at
     * once.
     */
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Obtained before onStart runs, since onStart registers every receiver through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev704580.app868486.R.string.Audio461691_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
        if (stub != null) {
            // The stub is pointed at the music_controls layout and given NO_ID as its inflated id,
            // so the inflated root keeps the id from its own layout instead of taking the stub's;
            // onToolbarSwatchReady later looks up music_controls to color its background.
            stub.setLayoutResource(com.mivorio.dev704580.app868486.R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View mediaControlsView = stub.inflate();
            if (mediaControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get and set up button click listeners
        if (playButton == null) {
            // The play and pause buttons are cached in fields because setPlayPauseVisible toggles
            // them on every state change; prev, next, shuffle and repeat only need their listeners
            // and stay local.
            playButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev704580.app868486.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still at the -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean dialogShown = false;
        // A non-null bundle means the activity is being recreated; every key read here must match
        // the key written in onSaveInstanceState, otherwise the value silently falls back to null,
        // false or 0.
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            // A non-null parcel means a track-info fetch was in progress when the old instance was
            // saved; dialogShown then forces a fresh playlist load below and the progress dialog
            // will restart the fetch in onPrepareDialog.
            if ((gettingTrackInfoItem = (AudioItem) instance.getParcelable("GettingTrackInfo")) != null) {
                dialogShown = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461691_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            // The saved title is pushed straight into the title view so it shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        // Process intent extras
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request. autoPlayTrackIndex stays -1 when the extra is absent and is consumed by
        // refreshPlaylistView or onServiceConnected, whichever runs with both a playlist and a
        // service.
        if (intent != null && instance == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // Set up playlist
        if (Audio461691_PlaylistManager.isLoadingOrExpanding(this)) {
            // Use manager
            if (instance == null) {
                // not a configuration change, so we have to decide if there should be a refresh action
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461691_track_types,
                        com.mivorio.dev704580.app868486.R.array.Audio461691_track_files);
            }
            // While the manager is still expanding, the refresh spinner runs; PLAYLIST_EXPANDED,
            // or an ERROR broadcast carrying ERROR_EXPANDING, stops it.
            if (Audio461691_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable entries mean the final list is not known from resources alone, so the
            // refresh action is offered and the playlist stays null until the manager answers.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461691_track_types,
                    com.mivorio.dev704580.app868486.R.array.Audio461691_track_files);
            if (playlistExpandable) {
                // We have expansion items, so use manager
                needRefreshAction = true;
                // Look for stored expanded playlist
                long maxAgeMillis = (showingTrackInfo || dialogShown ? 0L : 86400000L);
                // The normal limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day); while the
                // track-info dialog is showing or being fetched, 0 is passed instead. The answer
                // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // No expansion items, no manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461691/playlist_61";
                expander = expander.fromResources(this, com.mivorio.dev704580.app868486.R.array.Audio461691_track_files,
                        com.mivorio.dev704580.app868486.R.array.Audio461691_track_titles,
                        com.mivorio.dev704580.app868486.R.array.Audio461691_track_descriptions,
                        com.mivorio.dev704580.app868486.R.array.Audio461691_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));

        // Track orientation changes
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is stored for later comparison; getDefaultDisplay may return null,
        // in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is the "no explicit color" value for applyToolbarColors, so the first pass
        // derives the control colors from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    // Looks up the correct colors to use for the music control buttons, depending on whether the
    // toolbar color is light or dark.
    private void applyToolbarColors(int toolbarColor) {

        // WHITE is treated as "unspecified", so an explicit white toolbar color cannot be applied;
        // the theme's control color is used instead. If the toolbar_theme attribute resolves to 0,
        // activeColor keeps whatever value it already had, for example the field's starting value
        // on the first call.
        if (toolbarColor == Color.WHITE) {
            // No color was specified, so derive one from the toolbar theme
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            // A color value was explicitly specified, so use that
            activeColor = toolbarColor;
        }

        // Derive the inactive color from the active color
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Play/pause buttons
        ImageView button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    // Method called by MivorioActivity when the toolbar color swatch is ready
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Style the track info bar using the toolbar swatch color
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;
            LinearLayout container = (LinearLayout)findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Calculate and apply the correct colors for the control buttons
        applyToolbarColors(toolbarColor);
    }

    // Returns the analytics event name prefix.
    private static String getEventPrefix() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds the playback service, registers the four receivers, starts and binds the cache
     * service, then refreshes the controls. Each step checks its own flag or field first, so a
     * start that follows a stop without destruction repeats the work and a start with everything
     * still in place does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Service connections
        if (!serviceBound && !bindingInProgress) {
            // bindingInProgress is raised before bindService so a second onStart before
            // onServiceConnected does not bind again; onStop unbinds when either flag is set, so a
            // pending bind is also released.
            bindingInProgress = true;
            Intent service = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receivers
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service; AudioServiceReceiver handles state,
            // position, now-playing text and error messages and ignores track changes.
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
            // Results from SetRingtoneService after setRingtone starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error; the
            // receiver acts on all but saved.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Cache service events; every one refreshes the list rows and LOADED also starts a
            // CacheSyncTask.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects, audioService is usually null and this shows the idle state:
        // disabled seekbar, 0:00 labels and the no-track title; onServiceConnected calls it again
        // with live data.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are reconsidered when returning from the stopped state; a
     * resource-only playlist built in onCreate is kept as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expanded playlist may need to be reloaded
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461691_PlaylistManager.readStatus(this);
            // EXPANDED re-runs expansion; SAVED reloads the stored list with the one-day limit
            // (86,400,000 ms). Any other status leaves the current list alone.
            if (status == PlaylistStatus.EXPANDED) {
                // Recently expanded, so don't bother loading the saved playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Expansion done previously, see if time to refresh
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
     * Persists the first fully visible row and the current track on every pause, so
     * restoreListScroll can return to that row after a restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));
    }

    /**
     * Releases in roughly reverse order of onStart: saves the expanded playlist, cancels the cache
     * sync, unbinds the playback service, unregisters the receivers, unbinds the cache service and
     * drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist, but not while the manager is busy expanding
        if (playlistExpandable && !Audio461691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any in-progress cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared together so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear cached references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an in-flight metadata task and clears the item it was fetching, so no result tries
     * to show a dialog for a destroyed activity; the blink timer is stopped before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info dialog state, status text and menu flags under the keys onCreate reads
     * back. The dialog's scroll offset is captured only while the dialog is showing; otherwise
     * TrackInfoScrollY is left out and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);

        if (gettingTrackInfoItem != null) {
            instance.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    // Expand the playlist data using the PlaylistManager
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461691_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461691/playlist_61";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461691_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461691_track_files);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461691_track_titles);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461691_track_descriptions);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461691_track_types);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461691_playlist.json");
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    // Set up the adapter for the playlist
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev704580.app868486.R.layout.audio_list_row_audio461691));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // The requested track is played only when the service is stopped, or paused on a
            // different playlist. Example: the service is paused on this playlist, so nothing
            // restarts and the paused track keeps its place. The index is cleared either way, so
            // the request is used once.
            if (autoPlayTrackIndex >= 0) {
                // Autoplay requested through extra received from notification intent
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (needsInitialPlay) {
                // Service connection completed before expanded playlist data was loaded, so start playing now
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no pending autoplay or initial play there is nothing to reset, so the
                // method leaves needsInitialPlay as it is.
                return;
            }
            needsInitialPlay = false;
        }
    }

    // Receives click events from the playlist view
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // Plays audio at a specified track index in the playlist
    private void playTrack(int index) {
        // Update selected track index in view Playlist object
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                // Store the playlist in the service in case the service Playlist object is null,
                // such as the first time a track is played after a kill/relaunch
                audioService.setPlaylist(playlist);

                // Reset position for seekbar auto-play
                audioService.startIndex = 0;
                audioService.setStartPending(false);

                // The play request carries the track index and goes through startService, so
                // playback is not tied to this activity's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null; // Title may need to change. Force updatePlaybackUi() to get it again.
                // When the binding was lost, binding again leads to onServiceConnected, which
                // refreshes the UI itself; when bound, the UI is refreshed immediately.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI to immediately reflect the new status of the track
                    updatePlaybackUi();
                }
            }
        }
    }

    // Returns shared preferences for this Activity
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    // Sets repeat mode on both the Activity and Service playlists
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator views
        updateRepeatIndicator(mode);

        // Store current mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Sets playlist mode, reshuffling the Activity and Service Playlist objects where needed.
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        // Store new mode in playlist objects
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist there is nothing to compare, so the service list is
                // always reshuffled.
                boolean resetShuffle = (playlist != null ? (!servicePlaylist.isIdenticalTo(playlist)) : true);
                if (resetShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator views
        updateShuffleIndicator(mode);

        // Store current mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Gets the saved repeat mode, falling back to the playlists if not saved
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    // Gets the saved shuffle mode, falling back to the playlists if not saved
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored value first, then the activity playlist, the
        // service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    // Gets the repeat mode saved by this Activity
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not an exact
            // RepeatMode constant name; setRepeatMode stores mode.name(), which always matches.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    // Gets the shuffle mode saved by this Activity
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE; the default SEQUENTIAL name is used
            // when nothing has been saved yet.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    // Restores the playlist scroll position.
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Saves current playlist scroll position and current track.
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example during layout
            // or with an empty list; it is stored as 0 so restoreListScroll never receives -1.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Shows the share action permanently with its icon when sharing is enabled and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored so a spinner requested earlier through startProgressWhenReady can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev704580.app868486.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(com.mivorio.dev704580.app868486.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev704580.app868486.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = com.mivorio.dev704580.app868486.R.id.shuffle_mode_off;
                } else {
                    itemId = com.mivorio.dev704580.app868486.R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = com.mivorio.dev704580.app868486.R.id.repeat_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text in three steps: the service's now-playing text plus the item's URL
     * when shareable; failing that, the activity playlist's current item; failing that, the app
     * name. Example: the service has a track loaded whose now-playing text is "Song" and whose URL
     * is shareable, so the text becomes listening_to("Song") followed by a space and the URL.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev704580.app868486.R.id.share: {
                String trackInfo = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String playerTitle = audioService.getNowPlayingText();
                    // The service's placeholder text for no track is not shared as a title.
                    if ((playerTitle != null) && (playerTitle.length() > 0) && (!playerTitle.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track)))) {
                        trackInfo = getString(com.mivorio.dev704580.app868486.R.string.listening_to, playerTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev704580.app868486.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev704580.app868486.R.id.refresh: {
                // The scroll position is saved before expansion replaces the playlist, so the new
                // list can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This entry always answers with the no-current-track message.
            case com.mivorio.dev704580.app868486.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries do not set handled, so the item is also passed to the
            // superclass.
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_off:
                // With no playlist the repeat entries do nothing here and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Indicates if player is playing the Playlist that's currently shown in this view
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Sets up context menu for an item in the playlist
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int item) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(item)) {
            return;
        }

        AudioItem menuItem = playlist.getItem(item);
        if (menuItem != null) {
            contextMenu.setHeaderTitle(menuItem.title);
            contextMenu.add(Menu.FIRST + 5, item, Menu.NONE, com.mivorio.dev704580.app868486.R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(com.mivorio.dev704580.app868486.R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on devices reporting a phone type; notification and
        // alarm sounds have no such check.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(Menu.FIRST, item, Menu.NONE, com.mivorio.dev704580.app868486.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(Menu.FIRST + 1, item, Menu.NONE, com.mivorio.dev704580.app868486.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(Menu.FIRST + 2, item, Menu.NONE, com.mivorio.dev704580.app868486.R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(Menu.FIRST + 3, item, Menu.NONE, com.mivorio.dev704580.app868486.R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(item) : null;
        // Only downloadable, non-live items get cache entries. Without a bound cache service the
        // state counts as NONE, so the download entries are offered.
        if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
            // A cached file offers deletion (group 19); a queued or running download offers
            // cancellation (group 13); anything else offers download-and-play (11) and plain
            // download (12).
            if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
                contextMenu.add(19, item, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, item, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(11, item, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, item, 0, R.string.audio_context_menu_download);
            }
        }
    }

    // Handles context menu actions
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Stores the item and shows dialog 3, the progress dialog; its onPrepareDialog starts the
        // metadata fetch that later replaces it with dialog 2.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean eventHandled = false;

        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm follow one chain: write-settings permission
                    // first, through the system screen and onActivityResult if missing, then
                    // storage permission, then setRingtone. The group number doubles as the
                    // request code that later selects the ringtone type.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildNowPlayingText(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Extras do not take part in PendingIntent matching, so with flags 0 a
                        // repeated code for the same action and component would return an existing
                        // PendingIntent carrying the old track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play request names the track index, player type, playlist id,
                        // manager prefix and title, and carries a PendingIntent that loads
                        // Audio461691_playlist.json through the manager.
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461691_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio461691_PlaylistManager.createLoadIntent(this, "Audio461691_playlist.json");
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0 /* no flags */));
                        PendingIntent playCachedItemIntent = PendingIntent.getService(this, requestCode, intent, 0 /* no flags */);
                        if (playCachedItemIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // PendingIntent; otherwise the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent as its autoplay
                            // intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.url, false, true, playCachedItemIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playCachedItemIntent);
                                startService(download);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.streamType.isLive()) {
                        // Same as group 11 but without an autoplay intent; the unbound fallback
                        // sets AUTOPLAY to false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                        } else {
                            Intent queue = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queue.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            queue.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(queue);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback as for
                // downloads and deletes.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14: {
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: {
                // Pause if the item is the one currently playing
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0; // Reset position for seekbar auto-play
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop if the item is the one currently playing
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0; // Reset position for seekbar auto-play
                        audioService.setStartPending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Resets the stored progress of the chosen track to 0. If that track is the one
            // playing, the player is also sought to 0. The rows are redrawn only when something
            // was reset, which needs either the playing track or a bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The item is playing, so move the player back to the beginning as well
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        eventHandled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        eventHandled = true;
                    }

                    if (eventHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to the same service.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(delete);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * The pending fields are recorded before any check so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can all finish the request. Granted
     * permission sets the sound at once; otherwise either a rationale dialog or the system prompt
     * follows. requestCode 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestStoragePermissionThenSet(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission needs to be granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again
                showPermissionRationale(getString(com.mivorio.dev704580.app868486.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // Continue button
                                        // The system prompt reuses pendingRequestCode so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio461691.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or dismissing the rationale drops the pending
                                    // request, so a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Permission check callback result is handled in onRequestPermissionsResult
            }
        } else {
            // Permission is granted
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request has been carried out, so both fields return to -1.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    // Shows an alert dialog explaining why a permission is needed.
    private void showPermissionRationale(String alertText, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Callback for permission check
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // Starts the intent to let the user grant permission to write settings.
    private void requestWriteSettingPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showPermissionRationale(getString(com.mivorio.dev704580.app868486.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Continue button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Checks if app has permission to write settings.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * State of the track-info dialog, saved and restored through the bundle so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null from the context-menu selection until
     * showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * The URL of the last live stream whose metadata came back as the empty marker;
     * hasStatusChanged compares against it so that stream is not fetched again. It is saved under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // Displays Track Information.
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result and the ShoutcastMetadata.empty() marker both give the title-only
                    // view; the marker is compared by reference.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        // Success
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune"; an empty song title leaves just "Station".
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + metadata.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online text, 0 the offline text; the block
                        // then lists current and unique listeners, peak, maximum and bitrate on
                        // separate lines.
                        String statusText = getString((metadata.status != 0)
                                ? com.mivorio.dev704580.app868486.R.string.metadata_status_online
                                : com.mivorio.dev704580.app868486.R.string.metadata_status_offline);
                        trackInfoShoutcast = (statusText + lineSeparator +
                                getString(com.mivorio.dev704580.app868486.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(com.mivorio.dev704580.app868486.R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(com.mivorio.dev704580.app868486.R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(com.mivorio.dev704580.app868486.R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // rows; only title, stream block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show dialog
                    showDialog(2);

                    hasStatusChanged(item.url);
                }
            });
        }
    }

    // Indicates if the URI differs from the last one whose status page was bad.
    private boolean hasStatusChanged(String pageUri) {
        return ((pageUri != null) && (!pageUri.equals(lastBadHtml)));
    }

    // Creates dialogs for use in this Activity: 2 shows track info, 3 shows progress while loading it.
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = null;
        ProgressDialog progressDialog = null;
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(com.mivorio.dev704580.app868486.R.layout.audio_track_info, null);

                alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(com.mivorio.dev704580.app868486.R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancelling clear the flag, so a recreated
                        // activity does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            }
            case 3: {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev704580.app868486.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task, forgets the item and
                        // removes the dialog, so the next request builds a fresh one; without a
                        // running task nothing is changed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Initializes dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)   {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(com.mivorio.dev704580.app868486.R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_text);
                    // Artist, album and year are empty whenever showTrackInfo filled the fields,
                    // so these branches hide their rows in that case.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only when a description is
                            // shown; the other sections set none.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the previous scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried for stream metadata only when the URL is not the
                    // last one that returned nothing; a known-bad URL goes straight to the
                    // title-only view.
                    if (item.streamType.isLive()) {
                        // Stream
                        if (hasStatusChanged(item.url)) {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata result) {
                                    // The empty marker is compared by reference, as in
                                    // showTrackInfo, and records the URL as bad.
                                    if (result == ShoutcastMetadata.empty()) {
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    // Not a stream
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata result) {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        // Asset
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.url;
                            // Asset names are relative to the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String pathName = playlist != null ? playlist.folder : null;
                            if ((pathName != null) && (!"".equals(pathName))) {
                                assetName = pathName + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException error) {
                            // An asset that cannot be opened still produces the title-only dialog,
                            // posted so it runs after the current prepare call.
                            error.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remote
                    RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                    return;
                }
                // With no item, the progress dialog removal is posted so it runs after the current
                // show call returns rather than during it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    // Handles callbacks from the permission settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // User granted access
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // User denied access
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Indicates if phone services are available on this device
    private boolean hasPhoneService() {
        boolean hasPhone = true; // Assume phone until determined otherwise
        TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (service != null) {
            int phoneType = service.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    // Sets the track at the given index as ringtone, notification or alarm sound.
    private void setRingtone(int index, int ringtoneType) {
        boolean proceed = isExternalStorageMounted();

        if (proceed) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.streamType.isLive()) {
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The service receives the item, the playlist folder and the type; it
                            // reports back through broadcasts to SetRingtoneReceiver.
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        } else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String unableToSetText = getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorText = getString(com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorText = getString(com.mivorio.dev704580.app868486.R.string.error_no_playlist);
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSetText = getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG).show();
        }
    }

    // Gets the localized name for a ring tone type value
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.mivorio.dev704580.app868486.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.mivorio.dev704580.app868486.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.mivorio.dev704580.app868486.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    // Indicates if external storage is available for saving files
    private static boolean isExternalStorageMounted() {
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isStorageAvailable;
    }

    // Builds "now playing" text from an AudioItem object
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                nowPlayingText = itemTitle;

                String album = item.album;
                String artist =  item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    // Start suffix
                    nowPlayingText += " (";

                    // Suffix content
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    // End suffix
                    nowPlayingText += ")";
                }

                // Add URI for remote items
                if (item.isUrlShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                // Use URI as title
                String trackUri = item.url;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }

        nowPlayingText = getString(com.mivorio.dev704580.app868486.R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Play and pause send service actions; prev and next move the service when it plays this
     * playlist and otherwise only move the local selection; shuffle toggles between its two modes;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == com.mivorio.dev704580.app868486.R.id.play) {
                // Start or resume playback of the current track
                if (audioService != null) {
                    // Store the playlist in the service in case the service Playlist object is null,
                    // such as the first time a track is played after a kill/relaunch
                    audioService.setPlaylist(playlist);

                    // Reset position for seekbar auto-play
                    audioService.startIndex = 0;

                    // Play restarts the activity's current index, or index 0 when there is no
                    // playlist; a current index of -1 is sent unchanged.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // No service action is sent here, so only the highlighted row changes and
                        // playback of another playlist continues.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.next) {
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
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggle to shuffle mode
                    String toastText = getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    // Toggle to sequential mode
                    String toastText = getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (buttonId == com.mivorio.dev704580.app868486.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastText;
                switch (repeatMode) {
                    case OFF:
                        // Toggle to repeat current track
                        toastText = getString(com.mivorio.dev704580.app868486.R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    case ONE_TRACK:
                        // Toggle to repeat playlist
                        toastText = getString(com.mivorio.dev704580.app868486.R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    case ALL_TRACKS:
                        // Toggle to no repeat
                        toastText = getString(com.mivorio.dev704580.app868486.R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                }
            }
        }
    }

    // Starts the refresh animation, or defers it until the refresh menu item exists
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // Start progress after refresh menu item is created
        }
    }

    // Stops the refresh animation
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Updates seekbar, time labels, track title and play/pause buttons from the service status.
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingThisPlaylist()) {
            // We're playing this playlist, so make the seekbar active
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Set up track information if it hasn't been set already
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track)))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no known position; the bar and label then show 0 and
                // 0:00. The same rule applies to the total time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeString = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set up total time
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    String totalTimeString = TimeFormatter.format(totalDuration);
                    setTotalTimeText(totalTimeString);
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // progressUpdater keeps rescheduling itself every 1000 ms while the service
                    // plays and stops when playback stops or seekBar becomes null.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call; only user drags seek, and only while this
            // playlist is the one playing, though the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            // Not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.mivorio.dev704580.app868486.R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Load playlist containing expanded items from storage using the PlaylistManager
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.action.LOAD", null, this, Audio461691_PlaylistManager.class);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461691_playlist.json");
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    // Save expanded playlist using the PlaylistManager
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.action.SAVE", null, this, Audio461691_PlaylistManager.class);
        service.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461691_playlist.json");
        Audio461691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    // Controls visibility of play/pause button based on context and player status.
    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause is shown only if this playlist is the one playing
        boolean buttonVisible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (playButton != null) {
            if (buttonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the shuffle indicator depending on the mode
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Updates the repeat indicator depending on the mode
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, com.mivorio.dev704580.app868486.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Shows a message, reusing one toast so a new message replaces the previous one.
    // Empty messages are ignored.
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sets the text of the total time label
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Sets the text of the current time label
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Sets the current track title and remembers it as the status text.
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stops the blink timer and shows the current time label.
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time label to indicate a pause state.
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Resets the seekbar and current time label to the start.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Indicates if a cached audio file exists for the given file name.
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // If the service list is identical to the activity's current playlist, the index
                // search is skipped and the new list keeps its own index.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list's item at that
                    // index is the item actually loaded in the player. Otherwise the item is
                    // searched in the new list, first by equality, then by URI. Example: index 3 is
                    // playing and expansion inserted two items before it, so index 3 now names
                    // another item and indexOf finds the playing one at 5.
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
                    // An index still -1 after both searches is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Blinks the current time display to indicate a pause state.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Show/hide the current time.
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
     * Updates the bar and label from the service position and reschedules itself after 1000 ms
     * only while the service is playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String curTimeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(curTimeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * LOADED and EXPANDED both adopt the manager's playlist while keeping the current modes;
     * NOT_LOADED falls back to expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced because it compares the service's list
                // with the old activity playlist; true when the service has no list or was playing
                // this one.
                boolean followPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve the modes from the playlist in memory before replacing it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist
                Playlist loadedPlaylist = Audio461691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager after it has been
                    // adopted.
                    savePlaylist();
                    if (followPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // After a reload the paused state is shown by blinking the time label, as
                    // after a fresh service connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No previous data saved
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without saving and without the playback UI refresh;
                // the spinner started by expandPlaylist stops whether or not a playlist arrived.
                boolean followPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve the modes from the playlist in memory before replacing it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the expanded playlist
                Playlist loadedPlaylist = Audio461691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (followPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio461691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. The STATUS extra must be a PlaylistStatus
                // constant name, or valueOf throws.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because
                    // valueOf throws IllegalArgumentException for anything else. Only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Suppress progress indicator
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives various broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events if playing a different playlist than we're looking at in this view
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for
                // anything else, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing shows the pause button and resets progress before playback begins;
                    // Stopped resets progress and clears a real title; Playing reloads the full
                    // UI; Paused shows play and starts the blink. Every state change also redraws
                    // the rows.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if ((statusText != null) && (!(statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text is cleared when the service
                // is stopped and a real title is showing, so a stopped player shows a blank title
                // instead of a stale one.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.mivorio.dev704580.app868486.R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!(statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED is not handled here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED starts a sync task only when none exists or the previous one has finished, so
     * overlapping loads do not run two syncs; every cache broadcast redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461691.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    // Receiver for broadcasts from the SetRingtoneService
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
     * activity is assigned before execute; doInBackground reads the activity's playlist and
     * services from a background thread and returns whether any item's cache state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461691 activity;

        // Refresh the playlist view when the cache status of any item changed.
        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            Boolean refresh = (Boolean) result;
            if ((!isCancelled()) && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache status of the playlist items in line with the files and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            // With the player connected, each item's downloaded flag is checked against its file,
            // queued items are re-downloaded when auto-download is on, and playing or streaming
            // marks on items that are not current become STOPPED. Without the player only the file
            // checks run. Example: with caching disabled, every item marked downloaded loses the
            // mark.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheAudioFiles = CacheSettings.isCachingEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int size = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; (pos < size) && (!isCancelled()); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
                            // Is the audio item cached or queued for downloading?
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    // Check if file has been removed
                                    if (!(cacheAudioFiles && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAudioFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = item.state;
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // Set item to stopped if it's not playing
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves it as it is and does
                            // not count as a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the existence of cached files is validated
                    int size = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; (pos < size) && (!isCancelled()); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    if (cacheAudioFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(fromUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAudioFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Connection set up for AudioService.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist in the service is the same as the Activity's playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0; // Reset position for seekbar auto-play
                        audioService.setStartPending(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Pass the UI's playlist into the AudioService
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // Reset position for seekbar auto-play
                    audioService.setStartPending(false);
                }

                // An autoplay index from the notification intent is played here; with no playlist
                // yet, refreshPlaylistView handles it once the manager delivers one.
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay requested through extra received from notification intent
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // The indicators are repainted because the modes may now come from the service when
            // none are stored.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean playlistExpandable;
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding so onStart does not issue a second one.
     */
    private boolean bindingInProgress = false;
    private boolean needsInitialPlay;

    // Connection set up for AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder obj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461691_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };
    private boolean cacheServiceBound;

    private Toast toast = null; // Reused so that new text replaces the previous message
    /**
     * These flags gate both the context-menu entries and their handlers; with these initial values
     * only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private MetadataLoader cacheClient;

    private boolean blinkVisible = false; // Flags that the next visible state will be "off"

    private int lastRotation = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as a permanent action or is
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Null until the options menu has been created, and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Created when the activity is constructed on the main thread, so posted Runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction;
    /**
     * -1 means no autoplay request; any non-negative value is played once and then reset.
     */
    private int autoPlayTrackIndex = -1;
    private SeekBar seekBar;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint() {}
}
