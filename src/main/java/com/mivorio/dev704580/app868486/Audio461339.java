/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The list is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio461339_PlaylistManager service, which hands results back through its static current
 * playlist and local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the shown list and the service's list.
 */
package com.mivorio.dev704580.app868486;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Passes itself to PlaylistAdapter as the row click and context-menu listener, and to its own
 * control buttons as the click listener, so onItemClick, onCreateItemContextMenu and onClick all
 * land here.
 */
public class Audio461339 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio461339_activity_title);
    }

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAccentColor; the value is later handed to
     * AppUtils.getAppName when share text needs the app name.
     */
    int accentColorRes = -1;
    /**
     * Set by onToolbarSwatchReady from a swatch other than -1, and used there as the controls row
     * background.
     */
    private int toolbarColor;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart runs, because onStart registers every receiver on this
        // manager and onStop unregisters them from it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461339_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead
            // of taking one from the stub. onToolbarSwatchReady finds R.id.music_controls as a
            // LinearLayout only if that layout's root carries this id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields. setPlayPauseVisible looks them up in
        // the same lazy way, so whichever method runs first fills the fields.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two indicators are not cached; onClick tells them apart by view
        // id.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // Becomes true when the saved state held an open track info dialog or a pending info
        // fetch. It then makes the playlist reload below use age 0.
        boolean restoredShowingTrackInfo = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not resize the RecyclerView itself, so the many
        // notifyDataSetChanged calls in this class need not re-measure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorRes == -1)
        {
            accentColorRes = AppUtils.getAccentColor(this);
        }

        // Reads back the keys written by onSaveInstanceState, so the key strings must stay
        // identical in both methods, including "LastBad7Html". A missing key gives false, null or
        // 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoredShowingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461339_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text goes straight to the title view, so the controls row shows it
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags, together with the manager's state checked below, decide whether
            // the refresh item shows and spins after a rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the launch request.
        // "AutoPlayTrack" defaults to -1, meaning no track; refreshAdapter or onServiceConnected
        // consumes a value of 0 or more and resets it to -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, this screen starts no load of its own.
        // It waits for the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast to fill
        // playlist.
        boolean playlistOwned = Audio461339_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistOwned)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461339_track_types, R.array.Audio461339_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu, which onCreateOptionsMenu removes
                // when this is false. The age passed below is 0 while track info is involved, and
                // otherwise 86400000 ms, that is 24 hours, sent as the manager's MAX_AGE_MILLISECS
                // extra.
                needRefreshAction = true;

                // Reload immediately if track info was being shown.
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A list that is not expandable is built synchronously from the four resource
                // arrays. File name, id and modes match what expandPlaylist sets, so lists from
                // either path carry the same id and settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461339/playlist_35";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio461339_track_files, R.array.Audio461339_track_titles,
                        R.array.Audio461339_track_descriptions, R.array.Audio461339_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences first (see getShuffleMode and getRepeatMode), so the
                // user's last choice survives restarts.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                // The list exists now, so the adapter is attached at once instead of waiting for a
                // manager broadcast.
                refreshAdapter();
            }
        }
        else
        {
        	// After a rotation the restored flags are kept; on a fresh start they are recomputed
        	// from the resources.
        	if (savedInstanceState == null)
        	{
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461339_track_types, R.array.Audio461339_track_files);
	            needRefreshAction = playlistExpandable;
        	}

            // The menu may not exist yet at this point. In that case showRefreshItem only sets
            // startProgressWhenReady, for onCreateOptionsMenu to act on.
            if (Audio461339_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors use the theme's colors before any toolbar swatch is
        // known.
        applyToolbarColors(-1);
    }

    /**
     * Sets the two icon colors and tints the controls row. defaultIconColor tints play, pause,
     * previous, next and the text views. activeIconColor, a muted variant from
     * ThemeUtils.getMutedColor, tints the shuffle and repeat indicators and is the color their
     * update methods use for the off state. A swatchColor of -1 means the color comes from the
     * toolbar theme. If that theme attribute is 0, the previous defaultIconColor stays, which on
     * the first call is the field's initial value.
     */
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            defaultIconColor = swatchColor;
        }

        activeIconColor = defaultIconColor;
        // Without a toolbar theme the active color equals the default one, so the on and off
        // indicator states look alike.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeIconColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultIconColor);
        }

        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(defaultIconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(defaultIconColor);
        }

        ImageView btn = (ImageView)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(defaultIconColor);
        }
    }

    /**
     * Called by the base class once a toolbar swatch is known. A swatchColor of -1 leaves the
     * controls row background unchanged. The title color is still passed on, and
     * applyToolbarColors treats -1 there as an instruction to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout controls_row = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls_row != null)
            {
                controls_row.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTitleColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if needed.
        if (!serviceBound && !bindRequested)
        {
            // bindRequested marks a bindService call that onStop has not yet undone. It keeps
            // onStart from binding again while a bind is in flight, including one made by
            // playTrack.
            bindRequested = true;

            final String packageSuffix = "com.mivorio.dev704580.app868486";
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            Intent intent = new Intent(packageSuffix + ".audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486" + ".extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. So a start after a stop registers it again, and a repeated call while
        // it is registered does nothing.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Add handler for AudioService broadcasts.
        if (audioServiceReceiver == null)
        {
            final String packageSuffix = "com.mivorio.dev704580.app868486";

            IntentFilter filter = new IntentFilter(packageSuffix + ".broadcast.STATE_CHANGED");
            filter.addAction(packageSuffix + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(packageSuffix + ".broadcast.POSITION_CHANGED");
            filter.addAction(packageSuffix + ".broadcast.TRACK_CHANGED");
            filter.addAction(packageSuffix + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Add handler for SetRingtoneService broadcasts.
        if (setRingtoneReceiver == null)
        {
            final String packageSuffix = "com.mivorio.dev704580.app868486";

            IntentFilter filter = new IntentFilter(packageSuffix + ".SetRingtoneService.RINGTONE_SET");
            filter.addAction(packageSuffix + ".SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Add handler for playlist manager broadcasts.
        if (playlistManagerReceiver == null)
        {
            final String packageSuffix =  "com.mivorio.dev704580.app868486";

            IntentFilter filter = new IntentFilter(packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(packageSuffix + ".Audio461339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restore the seek bar and related controls to show the current track and position, if any.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check if the playlist was saved and reload it if so.
        if (playlistExpandable)
        {
            AdManager.onRestart();

            // For expandable lists, the manager's status decides what happens. EXPANDED starts
            // expandPlaylist again and returns; SAVED reloads the saved file with the 24-hour age;
            // any other status does nothing.
            PlaylistStatus status = Audio461339_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        // Saves the list position in onPause, which runs before any stop or destruction, so
        // restoreListPosition finds it on the next refreshAdapter.
        savePlayerState();
        retainingConfig = false;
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

        // Save the playlist to disk if needed.
        if (playlistExpandable && !Audio461339_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any cache sync.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending. The audioService reference itself is
        // kept until onDestroy.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection is released here and bound again by the next onStart, which sees
        // cacheBound false.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Remove any handlers for AudioService broadcasts.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove any handler for SetRingtoneService broadcasts.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove any handlers for playlist manager broadcasts.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar are dropped so setTrackTitle and updateSeekBar find the
        // views again. A null seekBar also ends the progressUpdater loop at its next tick.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears startProgressWhenReady, since the manager's
        // broadcasts that would hide it are not received while the screen is stopped.
        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        // A metadata fetch that is still running is cancelled and the pending item dropped. The
        // blink timer is stopped so its runnable no longer touches currentTimeView.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework keeps state for a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only an item whose info is still being fetched is saved. onCreate then reloads the
        // playlist at age 0 and takes playlist from the manager, so the asset path can be built.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise the key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Written so a recreated screen keeps the refresh item state; onCreate reads them back
        // before it decides how to get the playlist.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Everything is restored in onCreate from the same bundle; this override only lets the
        // base class restore view state.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Playlist */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable selects the manager path (load, expand, save) over the list built from
     * resources. autoPlayPending asks refreshAdapter or onServiceConnected to play track 0;
     * onCreate sets it to false.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * True when showRefreshItem was called before the menu item existed; onCreateOptionsMenu then
     * expands the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * The list shown in the RecyclerView. It may be replaced by the manager's loaded or expanded
     * list, or by the service's own instance when onServiceConnected finds the two are the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Asks the manager to load "Audio461339_playlist.json" with the given maximum age. The answer
     * arrives as a broadcast handled by PlaylistManagerReceiver: PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes that receiver call expandPlaylist.
     */
    private void loadPlaylist(long age)
    {
        final String packageSuffix = "com.mivorio.dev704580.app868486";

        // Launch the manager service to load the playlist.
        Intent plIntent = new Intent(packageSuffix + ".Audio461339.PlaylistManager.action.LOAD", null, this, Audio461339_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.FILENAME", "Audio461339_playlist.json");
        plIntent.putExtra("com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(plIntent);
    }

    /**
     * Starts an expansion from the four resource arrays. The manager's current playlist is first
     * set from an expander carrying only the file name, the modes and the id. The intent passes
     * the array ids and asks the manager to save the result to the json file. The progress item
     * shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist()
    {
        final String packageSuffix = "com.mivorio.dev704580.app868486";

        // Launch the manager service to expand the playlist.
        Intent plIntent = new Intent(packageSuffix + ".Audio461339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461339/playlist_35";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461339_PlaylistManager.setCurrentPlaylist(expander.build());
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio461339_track_files);
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461339_track_titles);
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461339_track_descriptions);
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461339_track_types);
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.FILENAME", "Audio461339_playlist.json");
        plIntent.putExtra(packageSuffix + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        showRefreshItem();
    }

    private void savePlaylist()
    {
        final String packageSuffix = "com.mivorio.dev704580.app868486";
        Intent intent = new Intent(packageSuffix + ".Audio461339.PlaylistManager.action.SAVE", null, this, Audio461339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486" + ".PlaylistManager.extra.FILENAME", "Audio461339_playlist.json");
        // The SAVE intent carries only the file name, so the list to save is handed over through
        // the manager's static current playlist.
        Audio461339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On the first call, attaches a PlaylistAdapter with this screen as click and context-menu
     * listener; later calls swap the playlist into it. It then scrolls to the saved position. With
     * a bound service and a list, a pending autoplay runs when the service is stopped, or paused
     * on another list, because && binds tighter than ||. For example, a service paused on this
     * same list plays nothing, yet autoPlayTrackIndex is still cleared, so the request is tried
     * only once.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461339));

        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list to last position.
        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrackIndex >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;

                } else if (autoPlayPending)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the shown list's cursor to index. If the adapter has that row and a service reference
     * exists, the shown list becomes the service's list and the service's play action is sent with
     * TRACK_INDEX; tapping row 3 sends 3. Without a service only the cursor moves. When the
     * service is not bound, the same intent also binds it, and onServiceConnected then refreshes
     * the seek bar.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486" + ".extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the cached title view so it is looked up again on the next update.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else
            {
                updateSeekBar();
            }
        }
    }

    /* Player state */

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Kept after onStop unbinds and after onServiceDisconnected; only onDestroy clears it, so a
     * non-null value can still be an earlier connection's service.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. While it is null, the context-menu download and delete
     * actions start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Tint used until applyToolbarColors assigns theme or swatch colors.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView, currentTimeView;
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private Toast toast = null;

    /**
     * onCreateItemContextMenu adds the ringtone, notification and alarm entries, and
     * onContextItemSelected acts on them, only when the matching flag is true.
     */
    private boolean alarmSoundEnabled = false, ringtoneEnabled = false, notificationSoundEnabled = false;
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * Created on the thread that builds the activity, so its posts run on the UI thread.
     * onPrepareDialog and onTrackInfoLoaded use it to defer dialog removal and display.
     */
    private final Handler uiHandler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Track index requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Named preferences file "<package>.AudioActivity", which holds REPEAT_MODE and PLAYLIST_MODE.
     * The list position and player state go to getPreferences instead, a file private to this
     * activity class.
     */
    private SharedPreferences getPrefs()
    {
        final String prefsName = "com.mivorio.dev704580.app868486" + ".AudioActivity";
        return this.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Pushes a repeat mode to the service, the shown list, the indicator and preferences, in that
     * order. commit stores the value before returning, so the next getRepeatMode reads it. A null
     * or empty message, as the menu passes, shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the shown list and on the service's list, shuffling each list when the mode
     * is SHUFFLE; switching to SEQUENTIAL only changes the mode field. The service's list is not
     * shuffled again when isIdenticalTo reports it matches the shown list, which was shuffled just
     * above. That happens, for instance, after onServiceConnected adopted the service's instance.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                serviceList.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    if (playlist == null || !serviceList.isIdenticalTo(playlist))
                    {
                        serviceList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences take precedence. loadRepeatMode returns null only when getPrefs does,
        // because getString falls back to OFF's name. Only then are the playlist, the service and
        // finally OFF consulted.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();

            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
        // fallback.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();

            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
       
        // A stored name that is not a RepeatMode constant makes Enum.valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
		SharedPreferences prefs = getPrefs();

        // A stored name that is not a ShuffleMode constant makes Enum.valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
    
    /**
     * Scrolls to the index savePlayerState stored in this activity's own preferences, or to 0, the
     * top, when none was saved.
     */
    private void restoreListPosition()
    {
		SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, returned for an empty list or
     * when no row is wholly on screen, becomes 0. The playback state name and current index are
     * written along with it. Nothing is stored while layoutManager is null.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

        	SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
        	if (prefs != null)
        	{
            	SharedPreferences.Editor edit = prefs.edit();
            	if (edit != null)
            	{
                	edit.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                edit.commit();
            	}
        	}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows share as an always-visible action with its icon, or removes it. The refresh item
        // is kept only when needRefreshAction is set. If showRefreshItem ran before the menu
        // existed, startProgressWhenReady is set and the item is expanded now.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode selection.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleModeItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode selection.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // An unknown mode falls to default, which shares the OFF branch.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Shows a "no current track" toast and does nothing more.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also sees the selection.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a loaded list; without one, the selection goes to the base
                // class.
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save state in case the activity is destroyed.
                savePlayerState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
            {
                // Prefers the service's now-playing text, unless it is the "no track" text, and
                // adds the item's url, separated by a space, when the item allows sharing it. For
                // example, service title T and shareable url U give the listening_to text for T, a
                // space, then U. Without a loaded track, the shown list's current item is
                // described instead.
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, title);
                        nowPlaying += title;
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrlShareable())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += item1.url;
                    }
                } else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlaying = describeItem(item1);
                    }
                }
                // This is empty when the service gave nothing usable or the list has no current
                // index. The app name then fills the listening_to text.
                if (nowPlaying.length() == 0)
                {
                    String appName = AppUtils.getAppName(this, accentColorRes);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
        }

        if (handled)
        {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is known and plays the same playlist as the one shown. The controls,
     * the seek bar and AudioServiceReceiver use it to ignore a service busy with another list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id carries the action and the item id carries the row position;
        // onContextItemSelected reads them back. Groups: 6 track info (for a non-null item), 1
        // ringtone, 2 notification sound, 3 alarm, 4 share. Downloadable items that are not live
        // also get 19 delete download, 13 cancel download, or both 11 download-and-play and 12
        // download.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle(title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; see isPhoneCapable.
        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive())
        {
            // Without a bound cache service the state counts as NONE, which offers the two
            // download entries.
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(item.url))
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu; an id of -1 goes to the
        // base class. Every group handled below returns true even when its checks let nothing
        // happen, and unknown groups go to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Download-and-play. The service's play intent for this row is wrapped in a
            // PendingIntent and handed to the cache service along with the download, either
            // through enqueueDownload or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        final String packageSuffix = "com.mivorio.dev704580.app868486";

                        // Generate a request code for the auto-play PendingIntent.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Create an intent to start play action on the audio service on the given track.
                        Intent audioServiceIntent = new Intent(packageSuffix + ".audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra(packageSuffix + ".extra.TRACK_INDEX", position);
                        audioServiceIntent.putExtra(packageSuffix + ".extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            audioServiceIntent.putExtra(packageSuffix + ".extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String prefix = Audio461339_PlaylistManager.getActionPrefix();
                        audioServiceIntent.putExtra(packageSuffix + ".extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty())
                        {
                            audioServiceIntent.putExtra(packageSuffix + ".extra.TITLE", title);
                        }

                        // Create an intent to load the playlist if it's not already loaded.
                        Intent loadPlaylistIntent = Audio461339_PlaylistManager.createLoadIntent(this, "Audio461339_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        audioServiceIntent.putExtra(packageSuffix + ".extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // Create a PendingIntent for start-play action.
                        PendingIntent autoPlayPI = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (autoPlayPI != null)
                        {
                            // Use the cache service directly if it is bound, otherwise start it with a download request.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayPI);

                            } else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486" + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(packageSuffix + ".extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra(packageSuffix + ".extra.AUTOPLAY", true);
                                downloadIntent.putExtra(packageSuffix + ".extra.AUTOPLAY_INTENT", autoPlayPI);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.streamType.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item1.url);

                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486" + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486" + ".extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486" + ".extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause here, and stop in the next case, act only when the row is the current
                // track of the list the service plays.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restarts from the beginning. For the playing track, the service seeks to 0 and
                // the cached progress resets. For another track only the cached progress resets,
                // which needs the cache service. playing then means something changed, and that
                // triggers a redraw of the rows.
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        playing = true;

                    } else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            playing = true;
                        }
                    }

                    if (playing)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Use local cache service to delete the offline copy if running, otherwise send intent to service to have the copy deleted.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);

                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486" + ".AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486" + ".extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // The group number doubles as the permission request code and ringtone type: 1
            // ringtone, 2 notification, 3 alarm. The write-settings permission is checked first;
            // without it, requestWriteSettings asks for it and onActivityResult resumes.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetWithPermission(1, position);

                    } else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetWithPermission(2, position);

                    } else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetWithPermission(3, position);

                    } else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Shares the row's description, which describeItem wraps in the listening_to text.
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            String nowPlaying = describeItem(item1);
                            if (nowPlaying.length() == 0)
                            {
                                String appName = AppUtils.getAppName(this, accentColorRes);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Remembers the item and shows the progress dialog. onPrepareDialog for id 3
                // starts the metadata fetch, and onTrackInfoLoaded later swaps in dialog 2.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }

                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Ringtone type and row position carried across the permission dialogs and the settings
     * screen, with -1 meaning nothing pending. Each path that finishes or gives up resets both
     * values.
     */
    private int pendingRequestCode = -1, pendingPermissionArg = -1;

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog comes first when the system
     * asks for one; otherwise the request goes out at once. Either way the ringtone type is the
     * request code, so onRequestPermissionsResult knows which sound to set. With the permission,
     * the type maps to RingtoneManager's constant, for example 2 to TYPE_NOTIFICATION, and the
     * pending values are cleared.
     */
    private void startSetWithPermission(int ringtoneType, int position)
    {
        pendingRequestCode = ringtoneType;
        pendingPermissionArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the ringtone type at this point,
                                // so it serves as the request code.
                                ActivityCompat.requestPermissions(Audio461339.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        switch (ringtoneType)
        {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are ringtone types, and the position comes from pendingPermissionArg.
     * An empty grantResults, as from an interrupted request, counts as denied. The pending values
     * are cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks first, then opens the system screen where the user lets this package write settings;
     * the "package:" uri selects this app's page. The screen is started for
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult continues from the saved pending values.
     */
    private void requestWriteSettings(final int ringtoneType, int position)
    {
        pendingRequestCode = ringtoneType;
        pendingPermissionArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio461339.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Below Build.VERSION_CODES.M there is no runtime check for this, so the method returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /* Progress bar & updaters */

    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and time once, then reposts itself after 1000 ms while the service
        // plays. It stops when the service reference or seekBar is null, as after onStop, or when
        // playback has stopped. A position of -1 shows 0:00, and ProgressBar clamps the -1
        // progress to 0.
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));

            } else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. showNowPlayingIndicator
     * starts it, and a Playing or Paused state stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * AudioCacheServiceReceiver starts a new sync only when this is null or FINISHED; onStop
     * cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Checks each playlist item's cache record against the file on disk and, when a service is
     * bound, against playback. It reports whether any record changed. Fields of the activity are
     * read from a worker thread, and onPostExecute redraws the rows on the UI thread when
     * something changed.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the receiver before execute; doInBackground dereferences it without a check.
         */
        Audio461339 activity;

        // The background operation, running on a worker thread.
        protected Boolean doInBackground(Void... args)
        {
            boolean dirty = false;

            // Without a list or a bound cache service nothing is checked, and the task reports no
            // change.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else
            {
                // Read once per run. With caching disabled, every downloaded record counts as
                // missing its file.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                int size;
                AudioItem currentItem;
                boolean currentTrack;
                if (activity.audioService != null)
                {
                	boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player uses another list, each item is compared with
                    // AudioItem.empty() instead. playlistIsCurrent being false also keeps the
                    // playback branch below from running.
                    currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                	size = activity.playlist.size();
                    currentTrack = false;
                	
                	for (int i = 0; i < size; i++)
                	{
                		// Checked for each item, so cancel(true) from onStop ends the loop before
                		// the next item.
                		if (isCancelled())
                		{
                			break;
                		}
                		
                		AudioItem audioItem = activity.playlist.getItem(i);
                		if (audioItem == null)
                			continue;

                		String key = audioItem.url;
                        currentTrack = audioItem.isSameTrack(currentItem);
                        
                        // Reconcile the cached state of the item with its file.
		                if (activity.audioCacheService.hasItem(key))
		                {
		                	CacheItem cacheItem = activity.audioCacheService.getItem(key);
		                	if (cacheItem.downloaded)
		                	{
		                		// Make sure the file is not deleted.
		                		boolean fileExists = cachingEnabled && activity.audioCacheService != null && 
		                			cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists();
		                		// Example: with caching off, or an empty fileName, fileExists is
		                		// false, so the record loses its downloaded flag and the list is
		                		// marked dirty.
		                		if (!fileExists)
		                		{
		                			activity.audioCacheService.setDownloadedFlag(key, false);
		                			dirty = true;
		                		}
		                	
		                	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
		                	{
		                		boolean fileExists = cachingEnabled && activity.audioCacheService != null && 
		                			cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists();
		                		if (fileExists)
		                		{
		                			activity.audioCacheService.setDownloadedFlag(key, true);

		                		} else
		                		{
	                			activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
		                		}
	                			dirty = true;
		                	}
		                	
		                	CacheItem.CacheState cacheItemState = cacheItem.state;
		                	// With auto-download on, queued items that can be downloaded and are
		                	// not live streams are started now.
		                	if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
		                	{
	                			if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
	                			{
	                				activity.audioCacheService.download(audioItem.url);
	                			}
		                	}
		                	else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
		                	{
		                		// A PLAYING or STREAMING record left on an item that is no longer
		                		// the player's current track is set to STOPPED.
		                		if (!playlistIsCurrent || !currentTrack)
		                		{
		                			activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
		                			dirty = true;
		                		}
		                	}
		                }
		                
		                // This runs for the player's item even when hasItem(key) is false
		                // for it.
		                if (playlistIsCurrent && currentTrack)
		                {
		                	// Whether the service is streaming or playing a file decides which
		                	// state the record gets; a stopped service changes nothing.
		                	if (activity.audioService.isPlaying())
	                    	{
		                		if (activity.audioService.isStreaming())
	                			{
	                				activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
	                			} else
	                			{
	                				activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
	                			}
		                		dirty = true;
	                    		
		                	} else if (activity.audioService.isPaused())
	                    	{
	                			activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
		                		dirty = true;
	                    	}                              
		                }
                	}
                	
                } else
                {
                	// Without a service only the file checks run, with no auto-download and no
                	// playback states.
                	size = activity.playlist.size();
                	for (int i = 0; i < size; i++)
                	{
                		if (isCancelled())
                		{
                			break;
                		}
                		
			            AudioItem audioItem = activity.playlist.getItem(i);
			            if (audioItem == null)
			                continue;

			            String key = audioItem.url;
                        
                        // Reconcile the cached state of the item with its file.
		                if (activity.audioCacheService.hasItem(key))
		                {
		                	CacheItem cacheItem = activity.audioCacheService.getItem(key);
		                	if (cacheItem.downloaded)
		                	{
		                		// Make sure the file is not deleted.
		                		boolean fileExists = cachingEnabled && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists();
		                		if (!fileExists)
		                		{
		                			activity.audioCacheService.setDownloadedFlag(key, false);
		                			dirty = true;
		                		}
		                	
		                	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
		                	{
		                		boolean fileExists = cachingEnabled && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists();
		                		if (fileExists)
		                		{
		                			activity.audioCacheService.setDownloadedFlag(key, true);

		                		} else
		                		{
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
		                		}
		                		dirty = true;
		                	}
		                }
	                }
                }
            }

            return dirty;
        }

        // Executed when the task is cancelled.
        final protected void onCancelled()
        {
        }

        // Refreshes the list on the main UI thread if any cache state changed.
        final protected void onPostExecute(Boolean changed)
        {
            // A cancelled task does not redraw, and neither does one that changed nothing.
            if (!isCancelled())
            {
	            if (changed && activity.recyclerView != null)
	    		{
	            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            	if (adapter != null)
	            	{
	            		adapter.notifyDataSetChanged();
	            	}
	    		}
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it records
     * startProgressWhenReady so onCreateOptionsMenu can expand the item later.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists, and clears the pending request in either case.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop nulls it. With no service, or another list
        // playing, the controls show a disabled bar, 0:00 times, the "no track" title and a
        // blinking time. Otherwise the bar is enabled. For a loaded track it takes the duration as
        // maximum, the current position and both times, and schedules a progress update after 1000
        // ms while playing. The drag listener is then attached and play or pause is shown.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            showNowPlayingIndicator();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

        } else
        {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // Set the title text if not already set.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the seek bar to the current position and schedule a progress update.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));

                } else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if (!fromUser)
                    {
                        // Ignore progress changes made in code.
                        return;
                    }

                    // Seeks only while the service plays this list; the time text follows the drag
                    // either way.
                    if (audioService != null)
                    {
                        if (Audio461339.this.isPlayingPlaylist())
                        {
                            audioService.seekTo(position);
                        }

                        // Update the current time.
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    private void setPlayPauseVisible(boolean isPlaying)
    {
        // Shows one of play and pause. Pause needs both isPlaying and the service playing this
        // list, so a service playing another list leaves play visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);

            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);

            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the brighter defaultIconColor. SEQUENTIAL resets the
     * icon and uses the muted activeIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    btn.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
     * icon. Both repeating states end with defaultIconColor; OFF uses the muted activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps on the indicators replace the text instead of queueing
     * several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // Caches the view on first use; a layout without this view makes the call do nothing.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
        // updateSeekBar can compare it with the "no track" text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void showNowPlayingIndicator()
    {
        // Needs currentTimeView to have been looked up already; otherwise no blink starts.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the title, then artist, album and year in parentheses with missing parts left out,
     * then the url when it is shareable, and wraps the result in the listening_to text. For
     * example, title T, artist A, no album, year Y and a url that is not shareable give "T (A,
     * Y)". Without a title the url alone is used, and a null item gives the listening_to text
     * around an empty string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear)
                {
                    nowPlaying += " (";

                    if (showArtist)
                    {
                        nowPlaying += artist;

                        if (showAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (showYear)
                        {
                            nowPlaying += ", " + year;
                        }

                    } else if (showAlbum)
                    {
                        nowPlaying += album;

                        if (showYear)
                        {
                            nowPlaying += ", " + year;
                        }

                    } else if (showYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (audioItem.isUrlShareable())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0)
            {
                nowPlaying = audioItem.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play makes the shown list the service's list and sends the service's play action for the
        // list's current index, or 0 when there is no list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486" + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486" + ".extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev)
        {
            // When the service plays this list, it moves to the previous track. Otherwise only the
            // shown list's cursor moves and the rows are redrawn; next works the same way.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

            } else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /* Player service connection setup */

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
            // Takes the service from the binder and refreshes the controls, then reconciles the
            // lists. A service with no list, or an empty one, gets the shown list. A service
            // holding the same playlist lends its instance, so the screen and the player share one
            // cursor and one set of modes. A different list is left alone. A pending autoplay then
            // runs without the stopped-or-paused check that refreshAdapter applies, and whichever
            // of the two runs first resets the index to -1.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track shows a steady time, so any running blink is stopped.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.stop();
                    }
                }
            }

            // Ensure the service playlist is set to the one last displayed.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                } else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }

                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Runs when the service's process goes away, not on unbindService. The old audioService
        // reference stays, and serviceBound being false makes playTrack bind again.
        public void onServiceDisconnected(ComponentName cn)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Selects the shared cache file "audio_cache.dat" on the service, then calls
        // mergeAndDeleteCache with this screen's own cache file name.
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461339_cache.dat");
        }

        public void onServiceDisconnected(ComponentName cn)
        {
            cacheBound = false;
            trackInfoItemHolder = null;
        }
    };

    private MetadataLoader trackInfoItemHolder;

    /** Hands the given playlist to the service, keeping the current track if the service plays the same list. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();

                // When the service holds a different list, it is replaced only if it is the same
                // list as newPlaylist. Otherwise the method returns and the service keeps its own
                // list. When it is replaced, the current track carries over. The service's index
                // is used if newPlaylist's item there is the service's current item. If not, that
                // item is looked up in newPlaylist, first as an item and then by uri. An index that
                // is not valid in newPlaylist leaves the new list's position unchanged.
                if (!serviceList.isIdenticalTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The identity check just above compares with the field playlist, which both
                    // callers have already set to newPlaylist. Example: the service is at index 4,
                    // but newPlaylist has a track inserted before it, so its item 4 differs.
                    // indexOf then finds the service's item at 5, and newPlaylist moves to 5.
                    int audioItemIndex = serviceList.getCurrentIndex();
                    if (audioItemIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(audioItemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioItemIndex = newPlaylist.indexOf(audioItem);
                            if (audioItemIndex == -1)
                            {
                                audioItemIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }

                        } else
                        {
                            audioItemIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(audioItemIndex))
                    {
                        newPlaylist.setCurrentIndex(audioItemIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, so the new list
                // carries the service's state. setPlaylist below also runs when the service had
                // none.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* Broadcast receivers */

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A LOADED broadcast starts a sync unless one is still running. Every broadcast
            // redraws the rows at once, and the sync redraws again if it changes any records.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == android.os.AsyncTask.Status.FINISHED))
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461339.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Handles broadcast intents from the AudioService.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
            	// Broadcasts that are not about the displayed playlist are ignored.
            	return;
            }
        
            final String packageSuffix = "com.mivorio.dev704580.app868486";
            if ((packageSuffix + ".broadcast.STATE_CHANGED").equals(action))
            {
                String stateString = intent.getStringExtra(packageSuffix + ".extra.STATE");
                intent.getIntExtra(packageSuffix + ".extra.PLAYER_TYPE", 0);

                // The STATE extra names an AudioService.PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped resets the bar and time, shows play and starts the blink. It blanks
                    // a real title but keeps the "no track" text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);

                        showNowPlayingIndicator();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button before playback starts,
                    // with a blinking 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showNowPlayingIndicator();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the bar and progress updates, stops the blink and makes
                    // sure the time is visible, since a blink tick may have hidden it.
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisible(true);
                        blinkTimer.stop();
                        if (currentTimeView != null)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and stops the blink, leaving the time in whichever
                    // visibility the last tick set.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else if ((packageSuffix + ".broadcast.POSITION_CHANGED").equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra, 0 when missing, sets both the bar and the current
                    // time text.
                    int duration = intent.getIntExtra(packageSuffix + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                }

            } else if ((packageSuffix + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action))
            {
                // An empty text becomes the "no track" text. A real text arriving while the
                // service is stopped blanks the title if a real title is showing; if "no track" or
                // nothing is showing, the new text is set.
                String nowPlayingText = intent.getStringExtra(packageSuffix + ".extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    String mediaName = getString(R.string.no_track);
                    nowPlayingText = mediaName;
                    
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                	{
                		nowPlayingText = "";
                	}
                }
                setTrackTitle(nowPlayingText);

            } else if ((packageSuffix + ".broadcast.ERROR").equals(action))
            {
                String errorText = intent.getStringExtra(packageSuffix + ".extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String packageSuffix = "com.mivorio.dev704580.app868486";

            if ((packageSuffix + ".SetRingtoneService.RINGTONE_SET").equals(action))
            {
                ;

            } else if ((packageSuffix + ".SetRingtoneService.ERROR").equals(action))
            {
                ;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            final String packageSuffix = "com.mivorio.dev704580.app868486";
            if ((packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
            {
            	// Decided before playlist is replaced. It is true when the service has no list or
            	// plays the list that was shown until now.
            	boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap. Preferences take precedence in getRepeatMode and
                // getShuffleMode, so the loaded list takes the user's saved modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio461339_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, handing it over with
                    // setCurrentPlaylist.
                    savePlaylist();

                    // If the service had no list or the old shown list, it now gets the loaded
                    // one.
                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                        }
                    }
                }

            } else if ((packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No usable saved list, so the list is expanded from resources instead.
                expandPlaylist();

            } else if ((packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handover as for a loaded list, but without the save, since the expansion
                // was started with SAVE_AFTER_EXPANDING, and without the seek bar refresh. The
                // refresh progress is hidden last.
                Playlist expandedPlaylist = Audio461339_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();

            } else if ((packageSuffix + ".Audio461339.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
            {
                ;

            } else if ((packageSuffix + ".Audio461339.PlaylistManager.broadcast.ERROR").equals(action))
            {
                // Only ERROR_EXPANDING has an effect, which is to hide the refresh progress. A
                // STATUS that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra(packageSuffix + ".PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error)
                    {
                        case ERROR_LOADING:
                            break;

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
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Url of the last live stream whose metadata came back null or empty. isNewTrackInfo compares
     * against it so that stream is not fetched again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched while dialog 3 shows; cleared when the fetch ends, fails or
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Texts for the info dialog, set by onTrackInfoLoaded and kept across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    MetadataTask trackInfoTask;

     
    /**
     * Example: once stream X came back empty, lastBadHtml is X, so another request for X shows
     * empty metadata without a fetch. A null url also returns false.
     */
    private boolean isNewTrackInfo(String uri)
    {
    	return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and back both clear showingTrackInfo, so a later recreation does
                            // not treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);

                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                // Back cancels the fetch and removes the dialog, so the next showDialog(3) builds
                // a fresh one. With no task running, the cancel does nothing.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Preparation before showing a dialog. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Runs each time the dialog is shown, including when a recreated activity restores
                // it. Each optional section shows its heading, divider and text together only when
                // its text is non-empty; otherwise all three are GONE. onTrackInfoLoaded sets
                // artist, album and year to empty, so after a fresh load those sections stay
                // hidden.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                tv.setText(trackInfoTitle);

                            } else
                            {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        boolean visible;

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                        if (visible)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                        if (visible)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        visible = trackInfoYear != null && trackInfoYear.length() > 0;
                        if (visible)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        if (visible)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        if (visible)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted because scrollTo before layout has no content height
                                    // to scroll within; the posted runnable runs after layout.
                                    scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null)
                            {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the pending item. Live streams use ShoutcastMetadataTask
                // unless the url failed last time; other items read an asset file or a remote url.
                // Every path ends in onTrackInfoLoaded, except a failure to open the asset and a
                // missing item, which only remove the progress dialog.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.streamType.isLive())
                    {
                        if (isNewTrackInfo(audioItem.url))
                        {
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata streamInfo)
                                {
                                    if (streamInfo == null || streamInfo == ShoutcastMetadata.empty())
                                    {
                                        // A null or empty result remembers the url, so the next
                                        // request skips the fetch.
                                        lastBadHtml = audioItem.url;
                                    }

                                    onTrackInfoLoaded(audioItem, streamInfo);
                                }
                            };

                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                            break;

                        } else
                        {
                            onTrackInfoLoaded(audioItem, ShoutcastMetadata.empty());
                        }
                    } else
                    {
                        // Load the metadata of the audio item in a background task.

                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info)
                            {
                                onTrackInfoLoaded(audioItem, info);
                            }
                        };

                        // Assets are opened through AssetManager.openFd. An IOException, as for a
                        // missing or compressed asset, ends the request.
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);

                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String fileName = audioItem.url;
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // An empty folder uses the uri alone.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    fileName = audioFolder + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e)
                            {
                                // The dialog is removed through a post, so the removal runs after
                                // showDialog(3) has finished instead of inside the dialog's own
                                // prepare step.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                    break;
                                }
                            }
                        } else
                        {
                            // Remote items are fetched from their url by a background task.
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.url});
                            break;
                        }
                    }
                } else
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Clears the task and the pending item, then, on the UI thread, replaces the progress dialog
     * with dialog 2. Without metadata, the title is the item's and the stream block is empty. With
     * metadata, a non-empty song title goes below the item title after a blank line, e.g. "Radio",
     * separator, separator, "Tune". The stream block lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line, with status 0 shown as offline.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastMetadata streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    if (streamInfo == null || streamInfo == ShoutcastMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";

                    } else
                    {
                        String title = streamInfo.getSongTitle();
                        String separator = System.getProperty("line.separator");
                        if (title.length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separator + separator + title;

                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.url);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled. Its result code is ignored and
        // canWriteSettings is checked again. If writing is now allowed and both pending values are
        // set, the flow continues with the storage permission step; otherwise the values are
        // cleared.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPermissionArg != -1)
                    {
                        startSetWithPermission(pendingRequestCode, pendingPermissionArg);
                    }
                    
                } else
                {
                    pendingRequestCode = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; PHONE_TYPE_NONE, a device without a phone
        // radio, does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService to set the audio item at the given position in the current playlist as
     * the device ringtone, notification sound, or alarm sound.
     *
     * @param  position  Index of the audio item in the current playlist.
     * @param  ringtoneType  One of {@link RingtoneManager#TYPE_RINGTONE} for the ringtone,
     * {@link RingtoneManager#TYPE_NOTIFICATION} for the notification sound, or {@link RingtoneManager#TYPE_ALARM} for the alarm sound.
     */
    private void startSetRingtoneService(int position, int ringtoneType)
    {
        // Ensure the external shared storage area is mounted.
        if (isExternalStorageMounted())
        {
            // Get the selected audio item.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    // Live streams cannot be set; the toast names the sound type.
                    if (audioItem.streamType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch the set ringtone service to set the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // Item, playlist folder and type go to the service, whose RINGTONE_SET or
                    // ERROR broadcast reaches SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; the callers here pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // This should never happen.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
