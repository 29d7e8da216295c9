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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the controls bar buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which refreshPlaylistAdapter passes as this; onClick
 * tells the buttons apart by view id.
 */
public class Audio461322
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledFlag = true;
    
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    /**
     * Reachability is decided entirely by the shared ParentChecker for this activity and the key
     * "material"; nothing else in this class affects the answer.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    };
    
    /**
     * Reads the class-name array from resources on every call; nothing is cached here.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio461322_activity_title);
    }


    /**
     * The fixed type string is also the base of getEventName, which lowercases it to build
     * "audio_event".
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    

    /**
     * The layout must contain a view with id recycler, since onCreate uses it without a null
     * check; the other controls looked up in onCreate are checked for null.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    
    /**
     * Obtained in onCreate, which runs before onStart, so it is ready when onStart registers the
     * receivers and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Last swatch colour passed to onToolbarSwatchReady; it is painted onto the music controls
     * bar, not onto the toolbar.
     */
    private int toolbarColor;
    
    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info scroll view; onSaveInstanceState captures it while
     * the dialog shows, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to
     * 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated track info dialog, created in onCreateDialog; onPrepareDialog fills the
     * sections through it and onSaveInstanceState finds the scroll view in it, so it is null until
     * the dialog has first been created.
     */
    private View trackInfoView;
    
    /**
     * isNewUrl treats a url equal to this value as already seen, so a live item with that url
     * skips the metadata fetch and the dialog opens with empty metadata; the value is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    
    // For requesting user permission
    private int pendingRequestCode = -1;
    /**
     * Context-menu position, that is the playlist index, waiting on the permission flow; -1 here
     * and in pendingRequestCode means nothing is pending, and every dismissal or finished result
     * sets both back to -1.
     */
    private int pendingRequestValue = -1;
    
    // Track to play from the starting intent
    private int autoPlayTrack = -1;
    
    // Item whose track info is being fetched
    AudioItem pendingItem;
    
    /**
     * Metadata fetch now running for the progress dialog; cancelled by the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask metadataTask;
    
    /**
     * At most one sync runs at a time: the cache receiver starts a new task only when this is null
     * or finished, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    
    
    /**
     * Builds the controls, restores the saved screen state and then either builds the playlist
     * from resources at once or asks the playlist manager to load it; the playback and cache
     * services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio461322_activity_title);
        
        // initialize ui
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            
            // If inflation gives no view the stub is hidden so it takes no space in the layout.
            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need a listener, so a local variable serves. A
        // field already set is reused rather than looked up again.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
 
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
 
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so it need not request a layout of itself on each change; the receivers call
        // notifyDataSetChanged often.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the accent colour as not yet read, so AppUtils is asked once per instance; the
        // colour is later passed to AppUtils.getAppName when building share text.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // restore state
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // The field's current value is the default, false on a fresh instance, so a bundle
            // without the key leaves the dialog flag off.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", showingTrackInfo);
            // trackInfoPending becomes true when a track info dialog was showing or a fetch was
            // waiting at save time; it makes the expandable branch below load with a maximum age
            // of 0 instead of one day.
            trackInfoPending = showingTrackInfo;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A restored pending item means the progress dialog was up; the framework restores
            // that managed dialog and onPrepareDialog starts the fetch again with this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461322_PlaylistManager.getCurrentPlaylist();
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is re-applied now so the controls bar shows the same text as before
            // recreation, even before the audio service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            // These flags keep the refresh action and its progress state across recreation;
            // startProgressWhenReady tells onCreateOptionsMenu to start the refresh progress once
            // the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // play track from query intent if any...
        Intent startIntent = getIntent();
        // Read only on a fresh start: after recreation getIntent returns the same intent, so
        // reading it again would request the same track a second time. -1 means no track was asked
        // for.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        
        // refreshPlaylistAdapter and onServiceConnected start track 0 only while this is true, and
        // both clear it once they have acted.
        pendingPlaylistSync = false;
        // While the manager is still loading or expanding, no new request is sent and the result
        // arrives later through PlaylistManagerReceiver. On a fresh start expandability is
        // computed here, and the refresh action is offered only for expandable lists.
        if (Audio461322_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio461322_track_types,
                    R.array.Audio461322_track_files);
                
                needRefreshAction = playlistExpandable;  
            }
            
            // An expansion already running shows its progress at once; updateRefreshMenu defers
            // this to onCreateOptionsMenu when the menu is not built yet.
            if (Audio461322_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }
        else
        {
            // Nothing is running, so the list is either built here synchronously, when the
            // resources need no expansion, or loaded from the saved file by the manager.
            playlistExpandable = Playlist.isExpandable(
                this, 
                R.array.Audio461322_track_types,
                R.array.Audio461322_track_files);
                
            if (!playlistExpandable)
            {
                // The expander takes files, titles, descriptions and types from the four
                // string-array resources plus the stored shuffle and repeat modes; the playlist id
                // is the activity's class name, the same id startPlaylistExpand uses, so both
                // paths give lists with one id.
                PlaylistExpander expander = 
                    new PlaylistExpander(this);
                expander.fileName = "Audio461322/playlist_22";
                expander = 
                    expander
                    .fromResources(this, 
                        R.array.Audio461322_track_files,
                        R.array.Audio461322_track_titles,
                        R.array.Audio461322_track_descriptions,
                        R.array.Audio461322_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                
                Playlist p = expander.build();
                playlist = p;
                
                // The adapter is created or updated at once; a requested track is started there
                // only if the audio service is connected, and audioService is still null during a
                // fresh onCreate, so onServiceConnected usually does the autoplay.
                refreshPlaylistAdapter();
                
            }
            else
            {
                // The saved list is loaded through the manager service; a track info dialog
                // showing or pending switches the maximum age from one day to 0 milliseconds.
                needRefreshAction = true;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    loadPlaylist(DEFAULT_MAX_AGE_MSEC);
                }
                else
                {
                    loadPlaylist(0L);
                }
            }
        }
    
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));    
       
        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tints from the toolbar theme;
        // onToolbarSwatchReady may later repaint with swatch colours.
        applyToolbarColors(-1);
    }

    
    /**
     * Sets primaryTint from cTB, or from the toolbar theme's control colour when cTB is -1, and
     * derives secondaryTint as a muted form of it when a toolbar theme exists, else the same
     * colour. Primary goes to the play, pause, previous and next buttons, the title and both time
     * texts; secondary goes to both mode indicators whatever the mode, so updateShuffleIndicator
     * and updateRepeatIndicator must run again to show an active mode in the primary tint. With
     * cTB -1 and no toolbar theme, primaryTint keeps its previous value.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int cTB)
    {
        if (cTB == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // Reset primary tint to default
                Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryTint = ThemeUtils.getControlColor(context);
            }
        }
        else
        {
            primaryTint = cTB;
        }
        
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryTint = ThemeUtils.getMutedColor(context, primaryTint);
        }
        
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryTint);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
            
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryTint);
        }
    }


    /**
     * c colours the controls bar background and cTB the controls themselves; -1 for c leaves the
     * background as it is, and -1 for cTB falls back to the theme colours in applyToolbarColors.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int c, int cTB)
    {
        if (c != -1)
        {
            // This is on play controls bar, not toolbar...
            toolbarColor = c;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(cTB);
    }
    
    
    /**
     * Lowercases the analytics type and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    
    /**
     * Binds the playback and cache services and registers the four local receivers; each step is
     * guarded so a repeated onStart, or a bind already requested by playTrack, does not bind or
     * register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before bindService so a second request made before
        // onServiceConnected runs is skipped; onStop resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            
            int flags = Context.BIND_AUTO_CREATE;
            bindService(playIntent, serviceConnection, flags);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound)
        {
            // onStop always unbinds the cache connection and clears cacheBound, so each onStart
            // binds it again; starting the service first is what the comment above relies on.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, which keeps registration and unregistration paired across start
        // and stop cycles.
        if (audioCacheServiceReceiver == null)
        {
            // Cache events: the cache was loaded, or a file finished downloading or was deleted;
            // each makes AudioCacheServiceReceiver redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            // Playback events; AudioServiceReceiver ignores all of them unless the service holds
            // this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            // Results of the load, save and expand requests sent to the playlist manager, plus its
            // error report.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }            
        }
        
        // Before the service connects this shows the idle state (no track, controls reset);
        // onServiceConnected calls it again with the service present.
        updatePlaybackUi();
    }


    /**
     * Only expandable lists are refreshed on return to the screen: a saved status of EXPANDED
     * triggers a fresh expansion and SAVED a reload with a one-day maximum age; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) 
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio461322_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_MAX_AGE_MSEC);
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
    
    
    /**
     * Saves the scroll position and the playlist's playback state and index on each pause so
     * restoreListPosition can scroll back later; retainingConfig goes back to false, since only
     * onRetainCustomNonConfigurationInstance sets it true.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters all four receivers, drops view references and stops the refresh
     * progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so a save never
        // overlaps another save or an expansion still running.
        if (playlistExpandable && !Audio461322_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // The sync task reads this activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // playback connection is unbound only when a bind was made or requested.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection is bound in every onStart, since cacheBound is cleared here, so it
        // is unbound unconditionally.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Null these because they point to activity's views
        titleView = null;
        seekBar = null;
        
        // Collapses the refresh action view if one is showing progress and clears the pending
        // flag, so the next start begins without a spinner.
        stopRefresh();
    }    

    
    /**
     * Cancels a running metadata fetch so its listener does not post a dialog for a destroyed
     * activity, forgets the pending item, stops the blink timer and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }


    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Writes every key onCreate reads back, so the names must stay identical on both sides. The
     * pending item goes in only while a fetch is waiting, so its absence on restore means no
     * fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = 
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
        
    
    /**
     * Asks the manager service to rebuild the playlist from the four string-array resources. A
     * playlist carrying the file name, the stored modes and the class-name id is placed in the
     * manager's static slot before the service starts, the service is told to save the result to
     * the JSON file when done, and the refresh progress starts; a PLAYLIST_EXPANDED or ERROR
     * broadcast ends it.
     */
    private void startPlaylistExpand()
    {
        Intent serviceIntent = 
            new Intent(
                "com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Audio461322_PlaylistManager.class);
        PlaylistExpander expander =
            new PlaylistExpander(this);
        expander.fileName = "Audio461322/playlist_22";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio461322_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461322_track_files);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461322_track_titles);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461322_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461322_track_types);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461322_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        
        updateRefreshMenu();
    }
    
    
    /**
     * Shows the current playlist, creating the adapter on first use with this activity as context
     * and as both listeners, then scrolls to the saved position. With both a playlist and a
     * service present, it then starts a track requested by the starting intent or, if a sync is
     * pending, track 0.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, 
                    this, 
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio461322));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track starts when the service is stopped, or when
                // it is paused on another playlist, so a track of this list that is playing or
                // paused is not restarted. Example: service paused on another list and
                // autoPlayTrack 2 gives playTrack(2).
                if (audioService.isStopped() || 
                    audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                
                // The request is consumed whether or not a track was started, so it is acted on at
                // most once.
                autoPlayTrack = -1;
                pendingPlaylistSync = false;
            }
            else if (pendingPlaylistSync)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
                
                pendingPlaylistSync = false;
            }
        }
    }
    

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Null until cacheConnection connects; the download and delete handlers send intents to the
     * cache service instead while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    
    /**
     * Sets the index on the activity's list, then, if the adapter has an item at that index and
     * the service reference exists, gives the list to the service and sends a PLAY intent carrying
     * the index. titleView is cleared so the next updatePlaybackUi takes the title from the
     * service. If the service is not bound, it is bound and onServiceConnected refreshes the
     * controls; otherwise they are refreshed now. The recycler view is read without a null check,
     * so it must exist.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        // Not having an item could be out of sync adapter
        PlaylistAdapter adapter = 
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // startIndex and the start-pending flag are reset before each play request sent from
            // here, as in the other places that hand this list to the service.
            audioService.startIndex = 0;

            audioService.setStartPending(false);
            Intent intent = 
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                int flags = Context.BIND_AUTO_CREATE;
                bindService(intent, serviceConnection, flags);
            }
            else
            {
                updatePlaybackUi();

            }
        }
    }

    
    /**
     * Named private preferences holding the shuffle and repeat modes; the list position is kept
     * apart, in the activity-scoped preferences of getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", mode);
    }

    
    /**
     * Applies the mode to the service, the activity's list and the indicator, then stores the enum
     * name under REPEAT_MODE. commit writes synchronously, so the next getSavedRepeatMode sees the
     * value. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }  
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    }
    
    
    /**
     * Sets the mode on the activity's list, reshuffling it for SHUFFLE, and on the service's list,
     * which is reshuffled only when isIdenticalTo reports it differs from the activity's list, so
     * a list the first step already shuffled is not shuffled twice. The enum name is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }   
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    

    /**
     * The stored preference wins. getSavedRepeatMode supplies OFF as its default, so it returns
     * null only when getPrefs returns null, and only then are the playlist, the service and
     * finally OFF consulted. A stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE value with SEQUENTIAL as its default,
     * and the playlist, service and SEQUENTIAL fallbacks only when no preferences object is
     * available.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Returns the stored repeat mode, or OFF when none was stored; null only without a preferences
     * object.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        return mode;
    }
    
    
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        
        return mode;
    }
    
    
    /**
     * Scrolls to the index saved by saveListState under the shared key listIndex, or to the top
     * when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Stores the first completely visible row and, when a playlist exists, its playback state name
     * and current index. Without a layout manager nothing is written.
     */
    private void saveListState()
    {
        int first = 0;

        if (layoutManager != null)
        {
            first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example with an
            // empty list or a row taller than the screen; 0 is stored instead so
            // restoreListPosition scrolls to the top.
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }
        
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    
    /**
     * shareEnabled gates the Share entry of the row context menu and its handler; shareMenuEnabled
     * gates the Share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Inflates the options menu, keeps Share as an always-visible action or removes it, and keeps
     * Refresh only when the list is expandable. The kept refresh item is remembered for
     * updateRefreshMenu and stopRefresh, and progress requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflator = getMenuInflater();
        
        inflator.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        boolean ok = 
            super.onCreateOptionsMenu(inflator, menu, false);
        
        
        return ok;
    }
    
    
    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the On entry; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int id = 
                    (mode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(id);
                {
                    if (item != null)
                    {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the toolbar actions; an item left unhandled is passed to the superclass. The repeat
     * entries count as handled only when a playlist exists, and the shuffle entries always go on
     * to the superclass as well after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {      
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt so restoreListPosition can
            // return to it afterwards.
            saveListState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
    
            handled = true;
            break;
            
        case R.id.goto_current_track:
            Toast
                .makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                .show();
            handled = true;
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        
        case R.id.stop:
            if (audioService != null)
            {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            handled = true;
            break;
            
        case R.id.share:
            String listeningTo = "";
            // With a loaded track the text comes from the service: the now-playing text unless it
            // is the no-track string, then the item's url if it may be shared, separated by a
            // space. Without one, the text is built from the activity list's current item, and
            // only when an index is set (-1 means none).
            if (audioService != null && audioService.isTrackLoaded())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && 
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    listeningTo =
                        getString(
                            R.string.listening_to,
                            trackTitle);
                }
                
                AudioItem currentItem =
                    audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.isUrlShareable())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
            }
            else if (playlist != null)
            {
                int id = playlist.getCurrentIndex();
                if (id != -1)
                {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }
            }

            // If no station loaded, just show generic message
            if (listeningTo.length() == 0)
            {
                listeningTo =
                    getString(
                        R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
            }
            
            
            /*
             * Create the Intent needed to start the Share screen.
             */
            Intent shareIntent = 
                new Intent(android.content.Intent.ACTION_SEND);
            
            /*
             * Set the share data type to text
             */
            shareIntent.setType("text/plain");
            
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            
            // ACTION_SEND with text/plain is started directly, without a chooser, so the system
            // resolves which app receives the text.
            startActivity(shareIntent);
            handled = true;
            break;
        }
        
        return 
            handled ||
            super.onOptionsItemSelected(item);
    }
    
    
    /**
     * True when the service exists and holds a playlist that isSamePlaylist matches with this
     * screen's list; the playback state is not checked, so a paused or stopped service holding
     * this list also counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return 
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected reads back as the playlist index. Track info is
     * offered only when the item exists, a ringtone only on devices with telephony, and each sound
     * and share entry only when its flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (isPhone())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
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
                // With no cache service bound the state counts as NONE, so the download entries
                // are offered.
                CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheState.NONE;
                // A cached file offers Delete (19); a queued or downloading one offers Cancel
                // (13); anything else offers Download and play (11) and Download (12).
                if (audioCacheService != null && audioCacheService.isCached(item.url))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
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
    }


    /**
     * Dispatches a row menu choice by group id, with the item id as the playlist index; an item id
     * of -1 or an unknown group goes to the superclass. Each known group returns true even when
     * its guards let nothing happen.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextItem = item.getItemId();
        
        if (contextItem != -1)
        {
            switch (item.getGroupId())
            {
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    // Setting a system sound needs the write-settings permission first; when it is
                    // already granted the flow goes straight to the storage permission check,
                    // otherwise to the explanation dialog that leads to the system settings
                    // screen. Both paths record the request code and position.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, contextItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, contextItem);
                    }
                }
                break;
                
            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, contextItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, contextItem);
                    }
                }
                break;
                
            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, contextItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, contextItem);
                    }
                }
                break;
                
            case 4: // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null)
                        {
                            // buildListeningToText wraps the item's title, details and shareable
                            // url in the listening-to string; if that comes back empty the app
                            // name is used instead.
                            String listeningTo =
                                buildListeningToText(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo =
                                    getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
        
                            /*
                             * Create the Intent needed to start the Share screen.
                             */
                            shareIntent = 
                                new Intent(android.content.Intent.ACTION_SEND);
                            
                            /*
                             * Set the share data type to text
                             */
                            shareIntent.setType("text/plain");
                            
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast
                                .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                    {
                        Toast
                            .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
                
            case 6: // show track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null)
                    {
                        // onPrepareDialog for the progress dialog reads this item and starts the
                        // fetch; showTrackInfo later clears it and replaces the progress dialog
                        // with the info dialog.
                        pendingItem = audioItem;
                        showDialog(PROGRESSBAR_DIALOG);
                    }
                }
                break;
                
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        // Each PendingIntent gets a fresh request code: PendingIntents that differ
                        // only in extras count as the same one, so with a shared code and flags 0
                        // an earlier intent's extras would be reused instead of this track's.
                        int requestCode = RequestCodes.next();
                        
                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;
                        PendingIntent pendingIntent = null;
                        
                        // The intent that will start playback once the download completes: it
                        // names the track index, player type 0, the playlist id, the manager's
                        // preference prefix and, when known, the title.
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", contextItem);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461322_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
                        }
                        
                        // Pending intent that reloads the playlist
                        Intent loadIntent = 
                            Audio461322_PlaylistManager.createLoadIntent(this, "Audio461322_playlist.json"); 
                        PendingIntent loadPendingIntent = 
                            PendingIntent.getService(
                                this, 
                                RequestCodes.next(), 
                                loadIntent,
                                0);
                        // The reload PendingIntent is nested in the play intent's extras, so
                        // whoever fires the play intent also gets a way to reload the list from
                        // the saved file.
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        
                        pendingIntent =
                            PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0);
                        
                        if (pendingIntent != null)
                        {
                            // A bound cache service queues the download with the play intent
                            // attached; otherwise the same request goes to the service as a
                            // DOWNLOAD intent with AUTOPLAY set and the play intent as an extra,
                            // which starts the service if needed.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent(
                                            "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast
                                .makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
                
            case 12: // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        // Plain download without autoplay: a direct call when the cache service is
                        // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url);
                        }
                        else
                        {                        
                            Intent cacheIntent =
                                    new Intent(
                                        "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
                
            case 13: // cancel download
                // Cancelling needs the bound cache service; with none bound the choice does
                // nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
                
            case 14: // play
                playTrack(contextItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 15: // play
                playTrack(contextItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    boolean currentPlaylistPlaying = 
                        playlist.isSamePlaylist(audioService.getPlaylist());
    
                    // Pause goes to the service only when it holds this list and the chosen row is
                    // the current track; a pause for any other row is ignored.
                    if (currentPlaylistPlaying && playlist.isCurrentIndex(contextItem))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
                
            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean currentPlaylistPlaying = 
                        playlist.isSamePlaylist(audioService.getPlaylist());
    
                    if (currentPlaylistPlaying && playlist.isCurrentIndex(contextItem))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        startService(
                            new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            
            case 18: // clear progress
                if (audioService != null && playlist != null)
                {
                    boolean uiChanged = false;
                    boolean currentPlaylistPlaying = 
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    // For the current track of the playing list, playback seeks back to 0 and the
                    // stored progress for its url is reset; for any other row only the stored
                    // progress is reset, and only when the cache service is bound. The rows are
                    // redrawn only when something changed.
                    if (currentPlaylistPlaying && playlist.isCurrentIndex(contextItem))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                playlist.getUrl(contextItem), 
                                0);
                        }
                        uiChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                            playlist.getUrl(contextItem),
                            0);
                        uiChanged = true;
                    }
                    
                    if (uiChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case 19: // delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the url is sent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent =
                                    new Intent(
                                        "com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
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
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    
    /**
     * The toolbar Refresh item while the menu holds it, else null; its action view is expanded to
     * show progress during an expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the menu exists, so onCreateOptionsMenu can start it;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps the Refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread; showTrackInfo and the failure paths post through it to touch dialogs
     * whatever thread reports the result.
     */
    private final Handler handler = new Handler();
    
    /**
     * Managed dialog ids for showDialog and removeDialog; removing a dialog makes the next
     * showDialog call onCreateDialog again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESSBAR_DIALOG = 3;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across recreation
     * so onPrepareDialog refills a restored dialog.
     */
    boolean showingTrackInfo;

    
    /**
     * Called by the metadata listeners with the result. The task and pending item are cleared at
     * once, and the rest is posted to the main thread: the progress dialog is removed so a later
     * request builds a fresh one, the info fields are filled, the scroll offset goes back to the
     * top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(PROGRESSBAR_DIALOG);
                        setTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNewUrl(item.url);
                    }
                });
        }
    }
    
    
    // True if the url is not the one whose info last failed to load
    private boolean isNewUrl(String url)
    {
        // A null url is never new, so a live item without a url skips the network fetch.
        return url != null && !url.equals(lastBadHtml);
    }
    
    
    /**
     * Fills the dialog fields from the item and the metadata. Real metadata, compared by reference
     * with the empty instance, adds the song title below the item title after a blank line, plus a
     * stats block of online or offline (by a non-zero status), current and unique, peak and
     * maximum listeners and bitrate, one per line. Example: item "Radio A" with song "Tune" gives
     * "Radio A", a blank line, then "Tune". Otherwise the title is the item's alone and the stats
     * are empty, which hides that section. Artist, album and year are always cleared, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            
            trackInfoShoutcast =
                new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    
    /**
     * Managed dialogs are created once and reused until removeDialog. The info dialog's view is
     * kept in trackInfoView for onPrepareDialog, and its OK button and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog stops a running fetch and removes the
     * dialog so the next request builds a new one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = 
                new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case PROGRESSBAR_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only a running task is cancelled; if none exists the cancel leaves the
                        // pending state alone.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESSBAR_DIALOG);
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
     * Runs before each show of a managed dialog, including when the framework restores one after
     * recreation. For the info dialog it fills each section from the stored fields, hiding a
     * section's heading, line and text when its value is empty. For the progress dialog it is
     * where the fetch for pendingItem starts, so a restored progress dialog fetches again.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG)
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists; the dialog
            // then shows whatever it held before.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the newly set text is laid out; ScrollView
                            // clamps scrollTo to the content height, so scrolling earlier could be
                            // cut short.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                        // The saved scroll offset is reapplied only when there is a description;
                        // without one the dialog opens at the top.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == PROGRESSBAR_DIALOG)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch their metadata from the stream url unless isNewUrl rejects
                // it, being null or equal to lastBadHtml, in which case the dialog opens at once
                // with empty metadata.
                if (item.streamType.isLive())
                {
                    if (isNewUrl(item.url))
                    {
                        MetadataTask.Listener listener =
                            new MetadataTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                
                MetadataTask.Listener listener =
                    new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };
                // Assets are opened by their path inside the playlist's folder; example: folder
                // "music" and url "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                // the url as the path.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try
                    {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened the fetch is abandoned: the state is
                        // cleared and the progress dialog is removed on the main thread, with no
                        // info dialog.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESSBAR_DIALOG);
                                    }
                                });
                        }
                        return;
                    }
                }
                
                // Any other item has its metadata read from its remote url.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            
            // No pending item, as with a progress dialog restored without one, just removes the
            // dialog.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESSBAR_DIALOG);
                        }
                    });
            }
        }
    }
    
    
    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException. setAsSound passes only the three handled types.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
            
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    
    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and counts as
     * unavailable.
     */
    private static boolean isStorageMounted()
    {
        boolean externalStorageAvailable = 
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return externalStorageAvailable;
    }

    
    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses, comma
     * separated and skipping empty ones, then the url after a space when the item allows sharing
     * it. Example: title "Song", artist "A", no album, year "1999", not shareable gives "Song (A,
     * 1999)". An item without a title uses its url instead, whatever isUrlShareable says, and a
     * null item gives an empty title. The result is always passed through the listening_to format
     * string.
     */
    private String buildListeningToText(AudioItem audioItem) 
    {
        String trackTitle = "";
        if (audioItem != null)
        {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean hasArtistName = artist != null && artist.length() > 0;
                boolean hasAlbumName = album != null && album.length() > 0;
                boolean hasYearName = year != null && year.length() > 0;
                if (hasArtistName || hasAlbumName || hasYearName)
                {
                    trackTitle += " (";
                    if (hasArtistName)
                    {
                        trackTitle += artist;
                        if (hasAlbumName)
                        {
                            trackTitle += ", " + album;
                        }
                        if (hasYearName)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbumName)
                    {
                        trackTitle += album;
                        if (hasYearName)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYearName)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                
                if (audioItem.isUrlShareable())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            }
            else
            {
                trackTitle = "";
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                {
                    trackTitle = audioItem.url;
                }
            }
        }
        
        return 
            getString(
                R.string.listening_to,
                trackTitle);
    }
    
    
    /**
     * Flipped on each blinker tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    
    /**
     * True when the track resources must be expanded by the manager; selects loading and saving
     * through the manager instead of building the list in place.
     */
    private boolean playlistExpandable;
        
    /**
     * Handles the controls bar. Play hands the activity's list to the service and plays its
     * current index, or 0 with no list. Previous and next go to the service only when it holds
     * this list; otherwise they only move the activity list's index and redraw the rows, without
     * playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = 
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev704580.app868486.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(
                        new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }

            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on and turns shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
     * Connection to the playback service. On connect it refreshes the controls, resumes blinking
     * for a paused track of this list, reconciles the two playlists, runs a pending autoplay and
     * redraws the mode indicators.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                
                // Restore state
                updatePlaybackUi();
                // A track of this list that was paused while the screen was away blinks its time
                // again.
                if (audioService != null && isCurrentPlaylistPlaying())
                {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Paused)
                    {
                        blinker.start();
                    }
                }
                
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty list that is the same playlist,
                    // the activity adopts the service's object so both share index and playback
                    // state; a different non-empty list is left playing untouched. A null or empty
                    // service list is replaced by the activity's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // Take over the service's copy of the same playlist
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            
                            PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                    }
                    
                    // The request from the starting intent is played here without the
                    // stopped-or-paused check that refreshPlaylistAdapter makes.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        
                        autoPlayTrack = -1;
                        pendingPlaylistSync = false;
                    }
                    else if (pendingPlaylistSync)
                    {
                        playTrack(0);
                        pendingPlaylistSync = false;
                    }
                }

                // The indicators are redrawn after the modes may have changed, and after
                // applyToolbarColors may have set both to the secondary tint.
                updateModeIndicators();
            }

            // Called when the service's process dies, not on unbind; only the flag is cleared and
            // the old reference kept, so playTrack binds again on the next play request.
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };
    
        
        /**
         * Set when bindService is called and cleared in onStop; with serviceBound it keeps onStart
         * from binding twice while a connection is pending.
         */
        private boolean bindRequested;

        private boolean serviceBound;
    
        /**
         * Service reference set on connect; null before the first connection and after onDestroy,
         * and its uses check for that.
         */
        private AudioService audioService;
        
        /**
         * Connection to the cache service. On each connect the service selects the shared file
         * audio_cache.dat and then runs mergeAndDeleteCache with this activity's own cache file
         * name, in that order.
         */
        private ServiceConnection cacheConnection =
                new ServiceConnection()
                {
                    @Override
                    public final void onServiceConnected(ComponentName name, IBinder binder)
                    {
                        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                        cacheBound = true;

                        audioCacheService.selectCache("audio_cache.dat");

                        audioCacheService.mergeAndDeleteCache("Audio461322_cache.dat");
                    }

                    @Override
                    public final void onServiceDisconnected(ComponentName name)
                    {
                        cacheBound = false;
                        serviceHandle = null;
                    }
                };
        
        private MetadataLoader serviceHandle;
        
        private boolean pendingPlaylistSync;
        
        /**
         * Blinks the current time while a track is paused: each tick flips the view between
         * visible and invisible. It is started for the Paused state, and stopBlink stops it and
         * leaves the text visible.
         */
        private BlinkTimer blinker =
            new BlinkTimer(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (currentTimeView != null)
                        {
                            if (blinkVisible)
                            {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
        
        /**
         * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, well within int range; passed
         * as the maximum age of a saved playlist to loadPlaylist.
         */
        private final int DEFAULT_MAX_AGE_MSEC = 24 * 60 * 60 * 1000;

        
        /**
         * Looked up again in each updatePlaybackUi and nulled in onStop, which also ends the
         * progressUpdater loop at its next tick.
         */
        private SeekBar seekBar;
        
        private TextView currentTimeView;
        
        /**
         * The time views are looked up lazily by setCurrentTime and setTotalTime and then kept.
         */
        private TextView totalTimeView;
    
        private ImageButton playButton;
        private ImageButton pauseButton;
        
        /**
         * Last text set on the title, kept even when the view is missing; saved across recreation
         * and compared with the no-track string to decide whether service text may replace it.
         */
        private String statusText;
        /**
         * Cleared in onStop and by playTrack; null tells updatePlaybackUi to take the title from
         * the service again.
         */
        private TextView titleView;
        
    
        /**
         * Moves the seek bar and current time once a second while the service is playing; it
         * reschedules itself only while isPlaying is true and the seek bar exists, so a pause, a
         * stop or onStop ends the loop. A position of -1 shows 0:00, and the bar, which clamps
         * negative progress, sits at its start.
         */
        private Runnable progressUpdater =
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int progress = audioService.getCurrentPosition();
                            if (progress != -1)
                            {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                            else
                            {
                                seekBar.setProgress(progress);
                                setCurrentTime("0:00");
                            }
                            
                            if (audioService.isPlaying())
                            {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };
        
        /**
         * Expands the refresh item's action view to show progress; if the menu is not built yet,
         * the flag makes onCreateOptionsMenu do it once the item exists.
         */
        private void updateRefreshMenu()
        {
            if (refreshMenuItem != null)
            {
                MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            }
            else
            {
                // In case this method is called before menu is created
                startProgressWhenReady = true;
            }
        }
        
        /**
         * Collapses the refresh action view when the item exists and always clears the pending
         * flag, so a later menu build does not restart progress.
         */
        private void stopRefresh()
        {
            if (refreshMenuItem != null)
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            startProgressWhenReady = false;
        }
        
    
    /**
     * Brings the controls bar in line with the service. When the service holds this list the seek
     * bar is enabled and, for a loaded track, gets the duration as its maximum, the position, both
     * time texts and the title when none is known, and the once-a-second updater starts while
     * playing. Otherwise everything returns to the no-track state, blinking stops and the rows are
     * redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was cleared, no text
                    // is known or the text is the no-track string, so an error or status text
                    // already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTimeMillis = audioService.getCurrentPosition();
                    if (currentTimeMillis != -1)
                    {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTime(TimeFormatter.format(currentTimeMillis));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int totalTimeMillis = audioService.getDuration();
                    if (totalTimeMillis != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTimeMillis));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // User drags seek the service only while it holds this list, but the time text
                // follows the thumb either way; progress changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                            
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }
                            
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser)
                                {
                                    if (audioService != null)
                                    {
                                        if (isCurrentPlaylistPlaying())
                                        {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    
    /**
     * Asks the manager service to load the saved playlist file with maxAge in milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent =
            new Intent(
                "com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.action.LOAD",
                null,
                this,
                Audio461322_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461322_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }
    
    
    /**
     * Asks the manager to save the activity's list to the JSON file. The list goes through the
     * manager's static current-playlist slot rather than the intent, so it is placed there before
     * the service is started.
     */
    private void savePlaylist()
    {
        Intent serviceIntent =
            new Intent(
                "com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.action.SAVE",
                null,
                this,
                Audio461322_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461322_playlist.json");
        Audio461322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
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
            // A sync starts only on LOADED and only when no earlier task is still pending or
            // running; an AsyncTask can execute once, so a new instance is made each time. Every
            // cache broadcast redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461322.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    
    /**
     * Updates the controls bar from playback broadcasts, but only while the service holds this
     * screen's list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Respond to broadcasts only if playlist is currently playing
            if (isCurrentPlaylistPlaying())
            {
                if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    
                    // valueOf throws for a state name PlaybackState does not define, and for a
                    // missing extra, since the name is then null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                    // Preparing already shows the pause button, since play was requested, and
                    // resets the position to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
    
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
    
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
    
                    // A stopped service blanks the title unless it already reads no-track, so the
                    // stopped track's name does not stay on the bar.
                    case Stopped:
                        setSeekToZero();
    
                        updatePlayPauseButtons(false);
                        stopBlink();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                        
                    default:
                        break;
                    }
                    
                    // The rows are redrawn after each state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        setTrackTitle(getString(R.string.no_track));
                    }
                    else
                    {
                        // Same rule as the Stopped state: with the service stopped, new text is
                        // blanked unless the title already reads no-track.
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                        
                        setTrackTitle(text);
                    }
                }
                else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    
    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this list, play otherwise. Missing button views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isCurrentPlaylistPlaying();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * -1 means not read yet; onCreate reads it once.
     */
    int accentColor = -1;
    /**
     * Tint values used until applyToolbarColors sets them from the theme or a swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    
    
    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    

    /**
     * SHUFFLE keeps the current icon and applies the primary tint; SEQUENTIAL and any other value
     * restore the shuffle icon in the secondary tint.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
                
            case SHUFFLE:
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
        
    }
    
    
    /**
     * OFF and any other value show the repeat icon in the secondary tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending in the primary tint, since the
     * last setColorFilter call on the view is the one shown.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
                
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    
    /**
     * One Toast is reused, so a quick series of mode changes replaces the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    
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
    
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    
    /**
     * The text is stored even when the view is missing so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    

    /**
     * Puts the seek bar and time back at the start; used for the Stopped state.
     */
    private void setSeekToZero()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    
    /**
     * Stops the timer and forces the time visible so a blink cannot leave it hidden; with no time
     * view there is nothing to restore and the timer is left running.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        
    }
    
    
    // Makes the loaded playlist the service's playlist, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the loaded list is handed over as it is, keeping its
            // own current index and playback state.
            if (servicePlaylist != null)
            {
                Playlist.verify();
                // When the service already holds the activity's list itself, the loaded list
                // keeps its own current index and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A different playlist in the service is left playing and the loaded list is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the loaded list's item at that index
                    // is the track the service reports as current. Otherwise the track is looked up in
                    // the loaded list, first as the same item and then by URL. Example: the
                    // service is on track "b" at index 1 and the reloaded list holds "b" at index
                    // 3, so the loaded list's current index becomes 3.
                    if (index == -1 || !loadedPlaylist.isValidIndex(index) || !AudioItem.areSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // If the track is not found the loaded list keeps whatever index it had.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, then replaces the service's
                // list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    
    /**
     * Background pass that brings the cache records of this list's tracks in line with the files
     * on disk and with playback. The activity field must be set before execute; doInBackground
     * reads the activity's playlist and services from the worker thread, and onStop cancels the
     * task. The result is true when any record changed, and onPostExecute then redraws the rows on
     * the main thread.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio461322 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            
            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // Both settings are read once for the whole pass.
                boolean downloadEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean isListening;

                if (activity.audioService != null)
                {
                    // isListening is true when the service holds this list; only then is the
                    // service's current item used, and the current-track branches below also
                    // require isListening.
                    isListening = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = 
                        isListening ?
                            activity.audioService.getCurrentItem() : 
                            AudioItem.empty();
                            
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // stops it between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.url;
                            
                            boolean currentTrack = audioItem.isSameTrack(currentItem);
                            // getItem is used as non-null for any URL that hasItem reports.
                            if (activity.audioCacheService.hasItem(fromUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                
                                boolean isDownloaded = item.downloaded;
                                // An item marked downloaded whose file is gone loses the mark.
                                // With caching disabled the file is never checked, so every
                                // downloaded mark is cleared.
                                if (isDownloaded)
                                {
                                    boolean fileExists = false;
                                    if (downloadEnabled)
                                    {
                                        if (activity.audioCacheService != null &&
                                            item.fileName != null && 
                                            item.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag: the flag is set when
                                    // the file exists, otherwise the state falls back to NONE.
                                    boolean fileExists = false;
                                    if (downloadEnabled)
                                    {
                                        if (activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    result = true;
                                }
                                
                                CacheState state = item.state;
                                // Queued items are downloaded now when auto-download is on and the
                                // track can be downloaded and is not live.
                                if (autoDownloadEnabled && state == CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
                                    {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // service's current track of this list is marked STOPPED.
                                    if (!isListening || !currentTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                
                            }
                            
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, chosen by isStreaming, and PAUSED while paused; other
                            // states leave it unchanged. This runs even for a track without a
                            // cache record.
                            if (isListening && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
                                    }
                                    
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the disk checks run; playback statuses are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.url;
                            if (activity.audioCacheService.hasItem(fromUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                
                                boolean isDownloaded = item.downloaded;
                                if (isDownloaded)
                                {
                                    boolean fileExists = false;
                                    if (downloadEnabled)
                                    {
                                        if (activity.audioCacheService != null &&
                                            item.fileName != null && 
                                            item.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (downloadEnabled)
                                    {
                                        if (activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(fromUri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else                
            if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                    
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            // doInBackground returns a boolean autoboxed as Object, so the cast and unboxing
            // always succeed.
            Boolean result = (Boolean)data;
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    
    /**
     * Applies the manager's results. For a loaded or expanded list, the list is taken from the
     * manager's static slot, given the stored modes, synced into the service, shown and its
     * indicators redrawn. A load also saves the list again and refreshes the controls; an
     * expansion ends the refresh progress. A list that could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Captured before the list is replaced: true when the service exists and has no
                // list or the same playlist as the old one, in which case the service gets the new
                // list below.
                boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist pl =
                    Audio461322_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    // The stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The list is saved again at once, with the modes just applied.
                    savePlaylist();
                    
                    if (currentPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updatePlaybackUi();
                    
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist pl =
                    Audio461322_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    
                    if (currentPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                }
                
                // The refresh progress ends even when the manager holds no list.
                stopRefresh();
                
            }
            else if ("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    // valueOf throws for a status name PlaylistStatus does not define. Only an
                    // expansion error needs action here: it ends the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_SAVING:
                            break;
                        
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned;
     * from 23 the system's per-app setting is checked.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    
    /**
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult;
     * Cancel, any other button or a dismissed dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int contextItem)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = contextItem;
        
        DialogInterface.OnClickListener clickListener = 
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1; // Don't follow through with function
                        pendingRequestValue = -1; // Don't follow through with function
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = 
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1; // Don't follow through with function
                    pendingRequestValue = -1; // Don't follow through with function
                }
            };
        
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
    
    
    /**
     * Checks the storage permission for request codes 1, 2 and 3, which select ringtone,
     * notification and alarm sounds. If granted, the sound is set at once and the pending request
     * cleared; if not, an explanation dialog comes first when the platform asks for one, and the
     * permission is requested with the same code so onRequestPermissionsResult can finish the job.
     */
    private void requestRingtonePermission(final int requestCode, int contextItem)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = contextItem;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) 
        {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                DialogInterface.OnClickListener clickListener = 
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the code recorded above, so the
                                // result comes back under 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                    Audio461322.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                                
                            default:
                                pendingRequestCode = -1; // Don't follow through with function
                                pendingRequestValue = -1; // Don't follow through with function
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = 
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1; // Don't follow through with function
                            pendingRequestValue = -1; // Don't follow through with function
                        }
                    };
                
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else 
            {
                // No explanation needed, we can request the permission.
                
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } 
        else 
        {
            switch (requestCode)
            {
            case 1: // ringtone
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case 2: // notification sound
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3: // alarm sound
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1; // Don't follow through with function
            pendingRequestValue = -1; // Don't follow through with function
        }
    }
    
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message, 
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    
    /**
     * Finishes a sound request once storage permission is granted; an empty result array, as when
     * the request is interrupted, counts as denied. The pending state is cleared after every
     * result, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) 
    {
        switch (requestCode) 
        {
        case 1: // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingRequestCode = -1; // Don't follow through with function
        pendingRequestValue = -1; // Don't follow through with function
    }
    
    
    /**
     * Back from the write-settings screen, the permission is read again with canWriteSettings
     * rather than from resultCode; if granted and a request is pending, the storage check follows,
     * otherwise the request is dropped. Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        switch (requestCode)
        {
            case 50 : // write settings
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestValue != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                    }
                }
                else
                {
                    pendingRequestCode = -1; // Don't follow through with function
                    pendingRequestValue = -1; // Don't follow through with function
                }
                break;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * No TelephonyManager is treated as a phone; a device reporting PHONE_TYPE_NONE, as a
     * Wi-Fi-only tablet does, is not.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = 
            tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return isPhone;
    }
    
    
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onCreate; playTrack, onClick and the receivers read the recycler view without a null
     * check.
     */
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The screen's current list; onServiceConnected may swap in the service's object and
     * PlaylistManagerReceiver the manager's, so other code should read this field rather than keep
     * its own reference.
     */
    private Playlist playlist;
    /**
     * These flags gate both the matching row menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    /**
     * Sets the item at contextItem as the given system sound through SetRingtoneService after
     * checking, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones only, a phone. Each failed check shows a toast, naming the sound type where it
     * can. The service gets the item, the playlist folder and the type, and its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int contextItem, final int ringtoneType)
    {
        if (isStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(contextItem))
                {
                    audioItem = playlist.getItem(contextItem);
                }
                
                if (audioItem != null)
                {
                    if (audioItem.streamType.isLive())
                    {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast
                            .makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    
                    Intent ringtoneIntent =
                        new Intent(
                            this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else
                {
                    Toast
                        .makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast
                    .makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast
                .makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }
    
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
