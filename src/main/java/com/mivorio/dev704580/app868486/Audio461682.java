/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * Taps on the control bar, list rows, the options menu and the context menu become start-service
 * intents, and state comes back through local broadcasts handled by the inner receivers. onStart
 * binds both services and registers the receivers, and onStop undoes this after saving, so
 * broadcasts reach the screen only between the two. Expandable playlists go through
 * Audio461682_PlaylistManager, exchanged via its static current-playlist slot before an intent is
 * sent or after a broadcast arrives. Track info is fetched by background tasks behind a progress
 * dialog and shown in a second managed dialog whose fields survive recreation through the saved
 * instance state.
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

public class Audio461682 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
     PlaylistAdapter.ContextMenuListener {

    /**
     * Mechanism to check whether the parent Activity is still available.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Accent color handed to AppUtils.getAppName for the fallback share text; -1 means not read
     * yet, and onCreate then fills it from AppUtils.getAccentColor.
     */
    int appAccentColor = -1;

    /**
     * Menu group id of a ringtone, notification or alarm request that is waiting on a permission,
     * or -1 when none waits; the storage permission dialog also uses it as its request code.
     */
    private int pendingRequestType = -1;
    /**
     * List position of the track for that waiting request, -1 when none; each path that finishes
     * or abandons the request resets this field and pendingRequestType together.
     */
    private int pendingPosition = -1;

    /**
     * Playlist shown in the list. It may be swapped for the service's own instance when the two
     * match, or for the playlist manager's result after a load or expand broadcast.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and is read by saveListPosition and restoreListPosition to keep the scroll
     * spot between visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Player type, read from preferences when the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One reused toast, so a new message replaces the text of the toast already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Last toolbar swatch color that was not opaque white; it is also painted onto the control
     * bar.
     */
    private int toolbarColor;

    // Control bar elements
    private SeekBar seekBar;
    /**
     * The control bar views are looked up lazily by their setters and then cached; onStop clears
     * seekBar and trackTitleView so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A null here also tells setSeekBarBinding to rewrite the title from the service, which
     * playTrack relies on by clearing it after starting a track.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it as soon as the menu item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track list is loaded or expanded through Audio461682_PlaylistManager instead
     * of being built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh that has a service starts track 0;
     * onCreate clears it, and each of those uses clears it again.
     */
    private boolean displayRotation;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;

    // Track info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured on save while the dialog is open and
     * reapplied after its description is set; new content resets it to 0.
     */
    int trackInfoScrollY;

    // Pending track info request
    AudioItem pendingItem;

    /**
     * A holder for the background task that returns track info.
     */
    MetadataTask metadataTask;

    /**
     *  Last track info html that failed.
     */
    volatile String lastBadHtml;

    /**
     * Refresh item from the inflated options menu, whose expanded action view serves as the
     * progress spinner; null before the menu exists and when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the activity is retaining its instance for a configuration change.
     */
    private boolean configChanging;

    /**
     * local broadcast manager for receiving messages from services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Broadcast receiver reference.  This will fire when something happens during audio playback.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Broadcast receiver reference.  This will fire when something happens during ringtone setting.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver reference.  This will fire when the playlist manager reports progress.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tint for active controls; applyThemeColors replaces it from the toolbar theme or the toolbar
     * swatch.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from accentColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true on connection and serviceBinding once bindService is called;
     * together they keep onStart from binding twice and tell onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Various context menu options are decided at build time.
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    
    private boolean shareActionEnabled = true;

    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Binding reference to the AudioService that holds the player instance, queue, etc. 
     */
    private AudioService audioService;
    
    /**
     * Binding reference to the AudioCacheService that holds the cache information. 
     */
    private AudioCacheService audioCacheService;
    
    /**
     * True from the cache service connection until the next onStop.
     */
    private boolean cacheBound;

    /**
     * Background reconciliation of cache states. A new one starts only when none exists or the
     * last has finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Timer callback that alternates the elapsed-time label between visible and invisible while
     * playback is paused; startBlink and stopBlink drive it, and it does nothing before the label
     * has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes consecutive ticks alternate; with blinkOn false
                // the first tick hides the label.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so runnables posted from background task
     * callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Track index from the AutoPlayTrack extra, read only on first creation; -1 means none. It is
     * consumed once, by the service connection or by refreshAdapter, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the service that holds the player instance, queue, etc.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the shared binder; the checks below allow it to be
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the control bar as soon as the service is reachable.
            setSeekBarBinding();

            // A service paused on this very playlist makes the elapsed time blink right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks is given this screen's playlist, with a reset start
                // index and no pending start.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service doesn't have a valid playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // The service playlist matches; use the service's instance.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    // Sharing one instance means index and mode changes made through the service's
                    // reference are seen here, so the list adapter is pointed at that same
                    // instance.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Auto-play waits until here so both playlists are settled; the index is cleared
                // so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    displayRotation = false;
                } else if (displayRotation) {
                    playTrack(0);
                    displayRotation = false;
                }
            }
            
            // The shuffle and repeat indicators are redrawn after the playlist may have changed.
            syncStateAfterLoad();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the service that handles persistent caching. 
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the cache service out of the shared binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache named here is selected before mergeAndDeleteCache receives the
            // screen-specific cache file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461682_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };
    
    /**
     * Polls the service position once a second and mirrors it on the seek bar and elapsed-time
     * label. It re-posts itself only while the service reports playing, so the loop ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar receives -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the loop to the view; once onStop
                        // nulls seekBar, the next run does nothing and stops re-posting.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info fields, the pending fetch and the refresh flags; onCreate reads the
        // same keys back.
        super.onSaveInstanceState(outState);

        // The key is written only while a fetch is pending, so onCreate reads null and skips the
        // refetch otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the dialog is open and its view inflated; otherwise the
        // key is absent and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate from the same bundle, so nothing more is read here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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
    public void onCreate(Bundle savedInstanceState) {
        // The control bar stub is inflated before its buttons are looked up, and the list and
        // layout manager are set up before any playlist reaches refreshAdapter.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461682_activity_title);

        // The toolbar color varies and is applied in #onToolbarSwatchReady().

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflating here puts the play, pause, seek and indicator views into the hierarchy;
            // View.NO_ID leaves the inflated root with the id its own layout gives it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            // Hides the stub when inflation returned no view.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, then wired to onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the app accent once; a value other than -1 is kept.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True when recreation finds the track info dialog open or a fetch pending; either makes
        // the playlist load below ask for a maximum age of 0 instead of 24 hours.
        boolean metadataRefreshed = false;

        long maxAgeMillis = 86400000L;  // 24 hours
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            metadataRefreshed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                metadataRefreshed = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461682_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        displayRotation = false;

        // Load a static playlist
        if (!Audio461682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461682_track_types,
                R.array.Audio461682_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a first launch has neither flag set, so the load accepts a saved
                // playlist up to 86400000 ms old; with the info dialog showing the age is 0.
                long age = !showingTrackInfo && !metadataRefreshed ? maxAgeMillis : 0;
                loadPlaylist(age);
            } else {
                // The expander combines the file, title, description and type arrays, takes the
                // stored shuffle and repeat modes, and uses the class name as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461682/playlist_58";
                expander = expander.fromResources(this,
                    R.array.Audio461682_track_files,
                    R.array.Audio461682_track_titles,
                    R.array.Audio461682_track_descriptions,
                    R.array.Audio461682_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;
                // No broadcast follows for a playlist built here, so the list is filled
                // immediately.
                refreshAdapter();

            }
        } else {
            // The manager is already working; the flags are computed only on first creation,
            // because a recreated activity restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461682_track_types,
                        R.array.Audio461682_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, or records the request until the
            // menu exists.
            if (Audio461682_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Allow volume keys to control playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies the swatch
        // accent.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // An opaque white swatch leaves the stored toolbar color and the control bar background
        // unchanged; the accent is applied either way.
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int accentColor) {
        // An accentColor of -1 means derive it from the toolbar theme's control color; any other
        // value is used as given.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive tint starts equal to the accent and becomes a muted version of it when the
        // toolbar theme attribute resolves.
        inactiveColor = this.accentColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeResId),
                    this.accentColor);
        }

        // Play, pause, previous, next and the text views take the accent; shuffle and repeat start
        // with the inactive tint, and their indicator updates later choose between the two by
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private static String getAnalyticsEventName() {
        // Produces audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start so a changed preference applies on return.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while connected or already connecting; onStop resets both flags.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists; onStop unregisters and
        // nulls them, so a start after a stop registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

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
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Brings the control bar up to date at once, showing the idle state when the service is
        // not playing this playlist.
        setSeekBarBinding();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are refreshed on return: an expanded status triggers a new
        // expansion, a saved one a load that accepts a file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio461682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;  // 24 hours
                loadPlaylist(maxAgeMillis);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Records the scroll position and the playlist's index before the activity may be stopped.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio461682_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any pending cache sync operations
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind has already registered the connection, so it is unbound even if
        // onServiceConnected never ran.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onStop clears cacheBound every time, so the next onStart binds the cache service again.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these forces fresh lookups on restart, and a null title view lets
        // setSeekBarBinding rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and drops a waiting spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // Cancels an outstanding track info fetch and drops the references tied to this instance
        // before super runs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink timer so its callback no longer runs.
        blinker.stop();
        super.onDestroy();
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the result returns as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.EXPAND", null,
           getApplicationContext(), Audio461682_PlaylistManager.class);

        // The playlist placed in the manager's static slot is built without resource arrays and
        // carries only file name, load mode, shuffle and repeat modes and id; the array resource
        // ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461682/playlist_58";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Playlist expandedPlaylist = expander.build();
        Audio461682_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461682_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461682_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461682_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461682_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461682_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();

    }

    /**
     * Refresh the playlist shown in the list and start any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use; later calls hand the existing adapter the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461682));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play needs both a playlist and a service; without them the request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean autoPlay;
            // Plays only when the service is stopped, or paused on another playlist. Example: a
            // service paused on this list with autoPlayTrack 2 keeps its paused track, and the
            // request is just cleared.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist;
                Playlist playerPlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSamePlaylist(playerPlaylist);

                autoPlay = (audioService.isStopped())
                    || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request and no rotation flag there is nothing to start, and
                // displayRotation is left as it was.
                if (!displayRotation) {
                    return;
                }
                Playlist playerPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(playerPlaylist);
                autoPlay = (audioService.isStopped())
                    || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
            }
            displayRotation = false;
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    private void playTrack(int index) {
        // The local current index moves first, so the adapter's playlist and the one handed to the
        // service both point at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // Without a service reference only the local index changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            // The play action string comes from the service itself, with the row passed as
            // TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setSeekBarBinding to rewrite the title for the new track.
            trackTitleView = null;
            // An unbound service is bound again with the same intent; a bound one just gets the
            // control bar refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                setSeekBarBinding();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Private preference file holding the REPEAT_MODE and PLAYLIST_MODE choices, separate from
        // the activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {
        // The mode goes to the service, the local playlist, the indicator and the preferences;
        // commit writes synchronously, so the next getRepeatMode reads the new value.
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
        // The toast appears only for a non-empty message; menu selections pass null.
        if (displayMessage != null) {
            if (displayMessage.length() > 0) {
                showToast(displayMessage);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {
        // Turning shuffle on reorders the local playlist here, once per call.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist queuePlaylist = null;
        if (audioService != null) {
            queuePlaylist = audioService.getPlaylist();
        }
        // The service's queue takes the same mode even when it holds another playlist.
        if (queuePlaylist != null) {
            queuePlaylist.shuffleMode = shuffleMode;
            // Re-shuffle the service's playlist only if it differs from this one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = queuePlaylist.isIdenticalTo(playlist);
                }
                if (!isSamePlaylist) {
                    queuePlaylist.shuffle();
                }
            }
        }
        // The indicator and the stored preference follow the new mode.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (displayMessage != null) {
            if (displayMessage.length() > 0) {
                showToast(displayMessage);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; with no value stored, loadRepeatModePref already returns
        // OFF, so the fallbacks apply only when it returns null.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
        // As for repeat: with no value stored the preference yields SEQUENTIAL, so the fallbacks
        // apply only when it returns null.
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names come from name() in setRepeatMode; valueOf throws
            // IllegalArgumentException for any other string found under the key.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names come from name() in setShuffleMode; any other string makes valueOf
            // throw IllegalArgumentException.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return mode;
    }

    private void restoreListPosition() {
        // Activity-scoped preferences, so the saved row belongs to this screen; 0 when nothing is
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is the one brought back later; NO_POSITION, as when no
            // row is fully shown, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // With a playlist, its playback state name and current index are stored beside
                    // the row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled governs the toolbar share action; shareEnabled governs the per-track
        // share entry.
        if (shareActionEnabled) {
            // The share item is pinned to the toolbar with the share icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share action the item is removed from the menu, not just hidden.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-driven playlists; a spinner request made
        // before the menu existed is honored now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry matching the current shuffle mode each time the menu opens; any
        // mode other than SEQUENTIAL checks the on entry.
        MenuItem shufflePlaylist = menu.findItem(R.id.shuffle_mode);
        if (shufflePlaylist != null) {
            SubMenu submenu = shufflePlaylist.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // OFF, ONE_TRACK and ALL_TRACKS check the off, single and all entries.
        MenuItem repeatPlaylist = menu.findItem(R.id.repeat_mode);
        if (repeatPlaylist != null) {
            SubMenu submenu = repeatPlaylist.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem item = null;
                switch (repeatMode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, then re-expands the playlist through the manager.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                // Shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                // Share text: with a loaded track, the now-playing text (unless empty or the
                // no_track placeholder) plus a shareable URL; otherwise the local current item
                // through describeTrack; otherwise the app name. Example: now playing Song A with
                // shareable URL u gives listening_to of Song A, a space, then u.
                String msg = "";
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                      (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, "" + nowPlayingText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isUrlShareable()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += current.url;
                        }
                    }
                } else if (playlist != null) {
                    // An index of -1 means there is no current item to describe.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem selected = playlist.getCurrentItem();
                        msg = describeTrack(selected);
                    }
                }
                // Falls back to the app name when nothing else produced text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are accepted only with a playlist; without one the item passes on
                // to super.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Shuffle entries leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                // Stop goes to the service only when a reference exists; the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing.
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as its item id and an action group id;
        // onContextItemSelected reads both back.
        if (playlist == null) {
            return;
        }
        // An invalid position produces an empty menu.
        if (playlist.isValidIndex(position)) {
            AudioItem track = null;
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The list position is used as the menu item id.
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (isVoiceCapable()) {
                    menu.add(RINGTONE_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }

            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
            // Live streams and non-downloadable items get no download entries; the rest get one
            // set chosen by cache state: delete for a cached file, cancel while queued or
            // downloading, otherwise download-and-play plus download.
            if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
                // With no cache service the state counts as NONE.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
                if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(PAUSE_DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(START_DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Group ids 1 to 3 also serve as permission request codes in handleRingtoneRequest and
     * onRequestPermissionsResult, so they must stay distinct from each other.
     */
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    // Download commands
    private static final int START_DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int PAUSE_DOWNLOAD_MENU_GROUP_ID = 13;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position; an id of -1 goes straight to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // handled stays true for every group below except the default.
        boolean handled = true;
        Intent intent = null;
        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem target = null;
                    target = playlist.getItem(position);
                    if (target != null) {
                        // The fetch starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = target;
                        showDialog(3);
                    }
                }
                break;

            case START_DOWNLOAD_MENU_GROUP_ID:

                // Download, then play once the download is ready
                if (playlist != null) {
                    AudioItem target = null;
                    target = playlist.getItem(position);
                    if ((target != null) && ((target.isDownloadable()) && !(target.streamType.isLive()))) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so it is not matched to an earlier PendingIntent whose intent differs
                        // only in its extras.
                        int requestType = RequestCodes.next();

                        // Play audio at given position
                        Playlist currentPlaylist = playlist;
                        String currentTrackTitle = target.title;
                        // The play intent names the row, the playlist id and the manager prefix,
                        // and carries the title when one exists.
                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this,
                           AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio461682_PlaylistManager.getActionPrefix());
                        if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                            // Display the title while buffering
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", currentTrackTitle);
                        }

                        // The nested PendingIntent starts the manager's load of the saved playlist
                        // file and travels inside the play intent.
                        Intent loadIntent =
                          Audio461682_PlaylistManager.createLoadIntent(this, "Audio461682_playlist.json");

                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestType,
                           playIntent, 0);

                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts the service.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(target.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent =
                                  new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", target.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent
                                  .putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent ends in an error toast and no download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_MENU_GROUP_ID:

                // Download without playing
                if (playlist != null) {
                    AudioItem target = null;
                    target = playlist.getItem(position);
                    // Same download checks as above but without any play intent; the fallback
                    // intent carries AUTOPLAY false.
                    if ((target != null) && ((target.isDownloadable()) && !(target.streamType.isLive()))) {
                        if (audioCacheService != null) {
                            audioCacheService.download(target.url);
                        } else {
                          Intent downloadIntent =
                            new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                          downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", target.url);
                          downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                          startService(downloadIntent);
                        }
                    }
                }
                break;

            case PAUSE_DOWNLOAD_MENU_GROUP_ID:
                // Cancel goes only to a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem target = null;
                    target = playlist.getItem(position);
                    if (target != null) {
                        audioCacheService.cancelDownload(target.url);
                    }
                }

                break;

            case RINGTONE_MENU_GROUP_ID:
                // Sound requests first need permission to write system settings;
                // handleRingtoneRequest then checks storage permission before setting the sound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(RINGTONE_MENU_GROUP_ID, position);
                    } else {
                        requestSettingsPermission(RINGTONE_MENU_GROUP_ID, position);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(NOTIFICATION_MENU_GROUP_ID, position);
                    } else {
                        requestSettingsPermission(NOTIFICATION_MENU_GROUP_ID, position);
                    }
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(ALARM_MENU_GROUP_ID, position);
                    } else {
                        requestSettingsPermission(ALARM_MENU_GROUP_ID, position);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                if (shareEnabled) {
                    // Shares describeTrack's text for the chosen row, or the app name when that
                    // text is empty.
                    intent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String msg = describeTrack(itemToShare);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause from context menu
                if (audioService != null) {
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track.
                    boolean isPlayingThisPlaylist = (playlist != null) ? (playlist
                      .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false;
                    if (isPlayingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent pauseIntent =
                          new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop from context menu
                if (audioService != null) {
                    // Stop follows the same rule as pause.
                    boolean isPlayingThisPlaylist = (playlist != null) ? (playlist
                      .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false;
                    if (isPlayingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        // Stop playback
                        Intent stopIntent =
                          new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Reset playback position from context menu
                if (audioService != null && playlist != null) {
                    // The playing track is rewound in the service and its stored cache progress
                    // reset; any other row only has its cache progress reset, which needs the
                    // cache service.
                    boolean isPlayingThisPlaylist = playlist
                      .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean updateTrack = false;
                    if (isPlayingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                          audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updateTrack = true;
                    } else {
                        if (audioCacheService != null) {
                          audioCacheService.setProgress(playlist.getUrl(position), 0);
                          updateTrack = true;
                        }
                    }

                    // The list redraws so the row shows its reset progress.
                    if (updateTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem targetInfo = null;
                    targetInfo = playlist.getItem(position);
                    if (targetInfo != null) {
                        // Deletes through the bound service, or by a DELETE intent when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(targetInfo.url);
                        } else {
                            Intent deleteIntent =
                              new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", targetInfo.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    private void handleRingtoneRequest(final int type, final int position) {
        // The request is recorded first so the permission callbacks know which sound and row to
        // apply.
        pendingRequestType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial an explanation dialog asks first; its OK requests the
            // permission with pendingRequestType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio461682.this,
                                    new String[]
                                      {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                  break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingRequestType = -1;
                                  pendingPosition = -1;
                                  break;
                          }
                      }
                  }, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestType = -1;
                          pendingPosition = -1;
                      }
                  });
            } else {
                // With no explanation needed, the permission is requested straight away with the
                // group id as request code.
                ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage granted the sound is set at once, mapping each group id to its
            // RingtoneManager type, and the pending request is cleared.
            switch (type) {
                case RINGTONE_MENU_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU_GROUP_ID:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener confirmListener,
      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share confirmListener, which tells them apart by its which argument;
        // canceling the dialog goes to cancelListener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(title)
          .setPositiveButton(android.R.string.ok, confirmListener)
          .setNegativeButton(android.R.string.cancel, confirmListener)
          .setOnCancelListener(cancelListener)
          .create();

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id; the sound is set only if the first result is
        // granted, and the pending request is cleared whatever the outcome.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    private void requestSettingsPermission(final int type, final int position) {
        // Records the request, then asks whether to open the system screen for this app's
        // write-settings permission; the answer comes back in onActivityResult.
        pendingRequestType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The package URI opens the setting for this app instead of the full
                          // list of apps.
                          intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingRequestType = -1;
                          pendingPosition = -1;
                          break;
                  }
              }
          }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingPosition = -1;
              }
          });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M write-settings access is granted at install, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }


    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clears the fetch state at once, so a state save made before the posted runnable runs
        // does not restart the fetch.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread: close the progress dialog, fill the fields, and open the
                    // info dialog scrolled to the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the URL of the last failed station page, so that stream is
        // not queried again.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept for updateTrackInfoViews and for saving the scroll
                // position.
                trackInfoView =
                  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Closing the dialog by OK or by canceling marks it as not showing, so a
                          // later save does not restore it.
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
            case 3:
                // Indeterminate progress while the metadata fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling stops the fetch and removes the managed dialog, so the next
                        // showDialog(3) builds it again and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing: dialog 2 gets the current field values, dialog 3 starts the
        // fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query the station, assets read the bundled file, and anything
                    // else is fetched remotely; a started task is kept in metadataTask so
                    // canceling the dialog can stop it.
                    if (item.streamType.isLive()) {
                        // Live streams: only query the station if the last attempt didn't fail for this URI.
                        if (isNewHtml(item.url)) {
                            TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, item);
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(trackLoadCallback);

                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.url});

                            return;
                        } else {
                            // A URL that failed last time skips the query and shows the item's own
                            // info.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                            return;
                        }
                    } else {
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask amt = new AssetMetadataTask(trackInfoCallback);
                            metadataTask = amt;
                            try {
                                AssetFileDescriptor descriptor = null;
                                String path = item.url;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // tracks and URL a.mp3 open tracks/a.mp3, while a null or empty
                                // folder leaves a.mp3 unchanged.
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if ((assetDirectory != null) && (!"".equals(assetDirectory))) {
                                    path = assetDirectory + "/" + path;
                                }
                                descriptor = getAssets().openFd(path);
                                amt.execute(new AssetFileDescriptor[]{descriptor});
                                return;
                            } catch (IOException iox) {
                                // An unreadable asset still shows the title and description,
                                // posted to the UI thread.
                                iox.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }

                                return;
                            }
                        } else {
                            RemoteMetadataTask rmt = new RemoteMetadataTask(trackInfoCallback);
                            metadataTask = rmt;
                            rmt.execute(new String[]{item.url});

                            return;
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so a failure toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; an empty optional field
     * hides its heading, divider and text. Does nothing before the dialog's view exists.
     */
    void updateTrackInfoViews() {
        // A missing title shows the track_has_no_title text instead of being hidden like the
        // optional sections.
        if (trackInfoView != null) {
            TextView titleTextView =
              (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
              (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
              (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
              (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
              (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
              (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting lets the new text lay out before the saved scroll offset is
                        // applied.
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen, different from the group ids 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen a newly granted permission resumes the waiting
        // request at the storage check; a refusal drops it.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingPosition != -1) {
                        handleRingtoneRequest(pendingRequestType, pendingPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isVoiceCapable() {
        // Devices without a telephony manager count as voice capable; only phone type NONE counts
        // as not.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
        // ringtone only on voice-capable devices; then SetRingtoneService receives the item, the
        // playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio461682.this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    Toast.makeText(Audio461682.this,
                      getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                      Toast.LENGTH_LONG).show();
                } else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio461682.this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
                } else {
                    Intent songIntent = new Intent(Audio461682.this, SetRingtoneService.class);
                    songIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    songIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    songIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(songIntent);
                }
            } else {
                Toast.makeText(Audio461682.this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio461682.this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Callers pass only the three RingtoneManager types; any other value throws.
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

    private static boolean isExternalStorageMounted() {
        boolean isExtMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isExtMounted = true;
        }
        return isExtMounted;
    }

    private String describeTrack(AudioItem item) {
        // Builds title (artist, album, year) from the parts present, adds the URL when shareable,
        // and uses the URL alone when there is no title. Example: title Song, album Live, year
        // 1999 and no artist give Song (Live, 1999).
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = ((artist != null) && (artist.length() > 0));
                boolean albumDefined = ((album != null) && (album.length() > 0));
                boolean yearDefined = ((year != null) && (year.length() > 0));
                if (artistDefined || albumDefined || yearDefined) {
                    title += " (";
                    if (artistDefined) {
                        title += artist;
                        if (albumDefined) {
                            title += ", " + album;
                        }
                        if (yearDefined) {
                            title += ", " + year;
                        }
                    } else if (albumDefined) {
                        title += album;
                        if (yearDefined) {
                            title += ", " + year;
                        }
                    } else if (yearDefined) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        // The text is wrapped in listening_to even when it is empty.
        String msg = getString(R.string.listening_to, text);
        return msg;

    }

    /*
     * Button click handler
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play starts the current index; pause and stop go to the service; previous and next
            // go to the service when it plays this playlist and otherwise move the local index;
            // shuffle toggles and repeat cycles.
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service receives this playlist and the current index, or 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent =
                          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                          (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause
                    if (audioService != null) {
                        Intent pauseIntent =
                          new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    // Stop
                    if (audioService != null) {
                        Intent stopIntent =
                          new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Go to previous track
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent =
                          new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // The service plays something else, so only the local selection moves and
                        // the list redraws.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Go to next track
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent =
                          new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode SEQUENTIAL, each
                    // with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                          getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    {
                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                        // naming the new mode.
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                                break;
                        }
                    }
                    break;
            }
        }
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress; before the item exists the
        // request waits in startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any waiting request too, so a later menu build does not show the spinner.
        startProgressWhenReady = false;
    }

    private void setSeekBarBinding() {
        // Re-finds the seek bar on every call; the controls are then filled and enabled only when
        // the service plays this playlist, and reset to the idle state otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                // With a loaded track the bar's range is the track duration and its position the
                // current one.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title
                    if ((trackTitleView == null) || (statusText == null) ||
                      (statusText.equals(getString(R.string.no_track)))) {
                        // Reached only when the view was dropped or no real title shows, so an
                        // error message set by a broadcast is not overwritten while the title view
                        // stays cached.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    // Restarts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // No track is loaded yet, so the bar stays at the start.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the elapsed label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                // Play or pause button is chosen from the service state.
                setPlayButtonVisibility(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, play button, zeroed times, no_track title, no
                // blinking, and a list redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisibility(false);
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

    private void loadPlaylist(long age) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
        // the second into expandPlaylist.
        Intent intent =
          new Intent("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.LOAD", null,
            Audio461682.this, Audio461682_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461682_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
          new Intent("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.action.SAVE", null,
            Audio461682.this, Audio461682_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461682_playlist.json");

        // The playlist goes through the manager's static slot before the SAVE intent is sent,
        // since the intent carries only the file name.
        Audio461682_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Show/hide the play button on the control bar.
     */
    private void setPlayButtonVisibility(final boolean isPlaying) {
        // Pause shows only when the service is playing and playing this playlist; otherwise play
        // shows.
        boolean hasPlaylist = ((isPlaying) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent tint; other modes
            // restore the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
            // accent tint, OFF with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created on first use with empty text and reused afterwards.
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

    private void setTotalTime(String formattedTime) {
        // Each setter looks up its view only when none is cached and does nothing in a layout
        // without it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it is still saved and compared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        // Stops blinking only once the label exists, and leaves it visible.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static boolean isCachedFile(Audio461682 audioActivity, String trackId) {
        // True only with a bound cache service, a non-empty name, and a file of that name in the
        // cache directory.
        return (audioActivity.audioCacheService != null)
          && (trackId != null)
          && (trackId.length() > 0)
          && (new File(audioActivity.audioCacheService.getCacheDirectory(), trackId).exists());

    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Compared by reference, so only the object ShoutcastMetadata.empty() returns counts as no
        // station info. With station info, the title becomes the item title, a blank line, then
        // the song title. Any nonzero streamStatus is shown as online.
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            int listeners = metadata.status;
            String status;
            if (listeners != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + newline +
              getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
              newline +
              getString(R.string.metadata_max_listeners, metadata.maxListeners)
              + newline +
              getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Neither branch above supplies artist, album or year, so those sections are blanked and
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBarToStart() {
        // Rewinds the bar and label, finding the bar first if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void applyPlaylistFromService(Playlist localPlaylist) {
        // Carries the service's current track over to a freshly loaded local playlist, copies the
        // playback state, then hands the local playlist to the service; a service holding another
        // playlist altogether leaves everything as it was.
        if (audioService != null) {
            if (localPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.verify();

                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                            return;
                        }

                        // Keep the service's current track selected in the reloaded playlist.
                        int positionToApply = servicePlaylist.getCurrentIndex();
                        // The service's index is kept only if the local item there is the same
                        // track; otherwise the playing item is searched for by item, then by URL.
                        // Example: service index 3, but after a reload row 3 holds another track
                        // and the playing item is at 5, so the local index becomes 5.
                        if (positionToApply == -1
                                || !AudioItem.areSameTrack(localPlaylist.getItem(positionToApply),
                                audioService.getCurrentItem())) {
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if (nowPlaying != null) {
                                positionToApply = localPlaylist.indexOf(nowPlaying);
                                if (positionToApply == -1) {
                                    positionToApply = localPlaylist.indexOfUrl(nowPlaying.url);
                                }
                            } else {
                                positionToApply = -1;
                            }
                        }

                        // A search that found nothing leaves the local index alone.
                        if (localPlaylist.isValidIndex(positionToApply)) {
                            localPlaylist.setCurrentIndex(positionToApply);
                        }

                    }

                    // The local playlist takes the service's playback state.
                    localPlaylist.playbackState = audioService.getPlaybackState();

                }

                audioService.setPlaylist(localPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    private void syncStateAfterLoad() {
        // Called after each playlist change so the indicators show the stored modes.
        updateShuffleIndicator(getShuffleMode());

        updateRepeatIndicator(getRepeatMode());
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
     * Handles playlist manager replies: a load or expansion replaces the playlist and resyncs the
     * screen, a failed load falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured against the old playlist before it is replaced: true when the service
                // has no playlist or the same one.
                boolean isAtLeastCurrentPlaylist = false;
                if ((audioService != null)
                  && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isAtLeastCurrentPlaylist = true;
                }

                // Keep the user's repeat and shuffle settings on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result sits in the manager's static slot; nothing changes when it is empty.
                Playlist loadedPlaylist = Audio461682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: copy the service's position, fill the list, redraw indicators, write
                    // the playlist back, then hand it to the service.
                    applyPlaylistFromService(playlist);

                    refreshAdapter();
                    syncStateAfterLoad();
                    savePlaylist();

                    if (isAtLeastCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinding the seek bar picks up a track that was already playing.
                    setSeekBarBinding();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isAtLeastCurrentPlaylist = false;

                if ((audioService != null)
                  && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isAtLeastCurrentPlaylist = true;
                }

                // Keep the user's repeat and shuffle settings on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistFromService(playlist);

                    // Same steps as a load but without saving here, since expandPlaylist asked the
                    // manager to save after expanding.
                    refreshAdapter();
                    syncStateAfterLoad();

                    if (isAtLeastCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion ended, so the spinner goes.
                hideRefreshAction();
            } else if ("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev704580.app868486.Audio461682.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (err != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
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
     * A cache LOADED broadcast starts one reconciliation run unless another is still going; every
     * cache broadcast also redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461682.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                // Playing and Preparing show pause and stop blinking; Paused shows play and
                // blinks; Stopped rewinds and clears the title unless it already reads no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        setSeekBarBinding();
                        setPlayButtonVisibility(true);
                        stopBlink();
                        break;

                    case Stopped:
                        resetSeekBarToStart();
                        setPlayButtonVisibility(false);
                        stopBlink();
                        if ((statusText != null) &&
                          (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        setPlayButtonVisibility(false);
                        startBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty one is blanked when the service is
                // stopped and a title other than no_track is already shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                      (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                      && (statusText != null) &&
                      (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // The error replaces the title text.
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * Synchronizes the cache states of the playlist's items off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads and updates; set before execute.
         */
        Audio461682 activity;

        /**
         * Returns whether any cache state has changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles each playlist item's cache entry with the files present, then marks the
            // service's current item with its play state; returns whether anything changed.
            boolean stateChanged = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run: the first decides whether a downloaded
                // entry can count as available, the second whether QUEUED entries start
                // downloading.
                boolean removeFilesOnExit = CacheSettings.isCachingEnabled();
                boolean transcodeOnSaveEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylistOK = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem nowPlaying = servicePlaylistOK ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            boolean isPlaying = item.isSameTrack(nowPlaying);

                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // A downloaded flag stays only with the first setting on and the
                                // file present; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    boolean available = (removeFilesOnExit) && isCachedFile(activity, cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setDownloadedFlag(id, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is repaired: flagged
                                    // when the file is there, reset to NONE when not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (removeFilesOnExit && isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setDownloadedFlag(id, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the second setting is on;
                                // PLAYING or STREAMING states on items that are not the current
                                // track become STOPPED.
                                if (transcodeOnSaveEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if ((item.isDownloadable()) && (!(item.streamType.isLive()))) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                  (state == CacheItem.CacheState.STREAMING)) {
                                    if (!servicePlaylistOK || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service.
                            if (servicePlaylistOK && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming =
                                      activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download state is reconciled; continue skips
                    // entries needing no change, so they do not set stateChanged.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    if (removeFilesOnExit && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (removeFilesOnExit && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Refreshes the list if any cache state changed.
         */
        @Override
        protected void onPostExecute(Object stateChanged) {
            // A cancelled task does not redraw the list.
            Boolean stateWasChanged = (Boolean) stateChanged;
            if (!isCancelled() && stateWasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Ends the fetch whose result is about to be shown: no task or pending item is left for a
     * state save or a restart to fetch again.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The dialog shows new content, so it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Listener for asset and remote fetches: closes the progress dialog, clears the fetch state,
     * fills the fields from the result and opens the info dialog at the top.
     */
    static final class TrackInfoCallback implements MetadataTask.Listener {

        final Audio461682 owner;
        final AudioItem item;

        TrackInfoCallback(Audio461682 owner, AudioItem track) {
            this.owner = owner;
            this.item = track;
        }

        @Override
        public final void onMetadataLoaded(ShoutcastMetadata trackInfo) {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // Compared by reference, as in fillTrackInfo, so only the object
            // ShoutcastMetadata.empty() returns means no tags.
            if (trackInfo != ShoutcastMetadata.empty()) {
                owner.trackInfoArtist = trackInfo.getArtist();
                owner.trackInfoAlbum = trackInfo.getAlbum();
                owner.trackInfoYear = trackInfo.getYear();
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened: shows only the title and description.
     */
    static final class TrackInfoRunnable implements Runnable {

        final Audio461682 owner;
        final AudioItem item;

        TrackInfoRunnable(Audio461682 owner, AudioItem track) {
            this.owner = owner;
            this.item = track;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Used when no pending item exists: closes the progress dialog and shows a toast.
     */
    static final class TrackInfoFailureRunnable implements Runnable {

        final Audio461682 owner;

        TrackInfoFailureRunnable(Audio461682 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
