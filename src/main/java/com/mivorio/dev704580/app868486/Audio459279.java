/*
 * Lists one playlist of audio tracks and drives playback through a bound AudioService, while a
 * second bound AudioCacheService handles downloads and cached files. The playlist is either built
 * at once from resource arrays or, when expandable, requested from Audio459279_PlaylistManager
 * through started-service intents whose results come back as local broadcasts to
 * PlaylistManagerReceiver. After onServiceConnected, playTrack or syncServicePlaylist hands it
 * over, the activity and the service usually hold the same Playlist object, and most controls
 * check isPlayingThisPlaylist before acting on the service. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them, so broadcasts
 * are only delivered while the screen is started. Row context menus add share, download and
 * track-info actions, the last shown through managed dialogs 2 and 3 whose state survives
 * recreation via the saved bundle.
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
 * Acts as the click listener for the transport buttons and, through the PlaylistAdapter
 * interfaces, for row taps and row context menus, so all of them work on the same playlist and
 * service fields.
 */
public class Audio459279 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the accent colour has not been looked up yet; onCreate resolves it once.
     */
    int appAccentColor = -1;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * The same number is used as the runtime permission request code, which is how
     * onRequestPermissionsResult tells the cases apart.
     */
    private int pendingPermission = -1;
    /**
     * Playlist row the pending sound is for; it is reset to -1 together with pendingPermission
     * whenever a dialog is declined, cancelled or answered.
     */
    private int pendingIndex = -1;

    private static boolean defaultFlag = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the parent activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Toast toast = null;
    /**
     * Tint for the transport controls and for the active state of the mode indicators. The start
     * value lasts only until applyColors gets an explicit color or finds a toolbar theme.
     */
    private int themeColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Tint for inactive mode indicators; applyColors first sets it to themeColor and then, when a
     * toolbar theme exists, to the muted form of that color.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; binding turns true as soon as bindService is
     * called, so onStart does not bind a second time while a connection is still pending. onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean binding = false;
    private AudioService audioService;
    /**
     * Receives the AudioService once binding completes and reconciles the service's playlist with
     * this screen's before any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through a reference whose get may yield null, which
            // is why every step below tests audioService before use.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar, title and buttons match the service
            // before the playlist is adjusted.
            updateUi();
            if (audioService != null) {
                // A track of this playlist left paused restarts the blinking time display, the
                // same cue the Paused broadcast gives.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, simply takes this screen's
                // list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    // If the service already holds the same playlist, the screen adopts the
                    // service's instance so both sides share one current index and playback state;
                    // a different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // AutoPlayTrack from the launching intent takes priority over autoPlayFirst; each
                // request is cleared once used so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // play once
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are redrawn here because getShuffleMode and getRepeatMode can fall back on the
            // service's modes, which are reachable only now.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Row index to start once the service connects or the adapter is filled; -1 means nothing
     * requested. Set from the launching intent only on first creation.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Points the bound cache service at the shared cache file, then has it merge and delete this
     * screen's own cache file; the two calls run in that order on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio459279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            metadataLoader = null;
        }
    };
    private MetadataLoader metadataLoader;
    /**
     * With the three sound flags false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries and onContextItemSelected ignores groups 1 to 3 even if such an item arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare adds the share entry (group 4) to each row menu; showShareAction keeps the toolbar
     * share item and pins it as an always-shown action instead of removing it.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick applies to the current-time text; flipped after each tick.
     */
    private boolean blinkOn = false;
    // toggles the current time view on each tick while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Refreshes the seek bar and current time from the service, then reschedules itself one second
     * later on the seek bar's queue while the service is playing, so the chain ends by itself on
     * pause or stop. updateUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created on the main thread with that thread's looper, so runnables posted from lookup
     * callbacks run on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Used to register and unregister all four in-process receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int lastRotation = -1;
    /**
     * At most one sync runs at a time: a new one starts only when this is null or finished, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Last text put into the title view; saved in the bundle and compared with the no_track string
     * to decide whether a real title is shown.
     */
    private String statusText;
    /**
     * The trackInfo fields hold what dialog 2 displays and are written to the bundle, so the
     * dialog shows the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Row whose metadata is being fetched while progress dialog 3 is up; a non-null value in a
     * restored bundle means the lookup must run again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * showTrackInfo clears it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URL equal to this value skips the network lookup in onPrepareDialog and shows
     * the item's own fields; read through isNewUrl and kept across recreation under the bundle key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button or cancelling it clears the flag,
     * and when it is restored as true onCreate passes a max age of 0 instead of one day to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * @return whether a parent activity of this one can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return the Activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459279_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout in which onCreate looks up the recycler, the controls
        // stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the track arrays need the playlist manager to expand them; the list is then
     * loaded, expanded and saved through that service instead of being built in onCreate. Saved
     * across recreation.
     */
    private boolean playlistExpandable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459279_activity_title);

        // The transport controls live in a stub; inflating it here, before the findViewById calls
        // for the buttons, makes those ids resolvable.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A null inflate result hides the stub, and the button lookups below then find nothing
            // and leave their listeners unset.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A reference from an earlier lookup is reused; updatePlayButtons relies on the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's content changes never resize the recycler itself, which lets layout passes
        // skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent color as not yet resolved, so the lookup runs only once per
        // instance.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // Set when the activity is recreated during a metadata lookup; it forces the playlist load
        // below to use a max age of 0.
        boolean mustLoad = false;
        if (savedInstanceState != null) {
            // Restoration reads the same keys onSaveInstanceState writes; renaming a key on only
            // one side loses that value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                mustLoad = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio459279_PlaylistManager.getCurrentPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh spinner request and the expandable state
            // without asking the manager again.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not replay the track the launching
        // intent asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not busy, the playlist is requested or built now; otherwise this
        // screen waits for the manager's broadcast and only restores the refresh spinner if an
        // expansion is running.
        if (!Audio459279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio459279_track_types,
                    R.array.Audio459279_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached copy is allowed unless the screen is recreating with track info shown
                // or pending. Example: 1000*60*60*24 = 86,400,000 ms, so the allowed age is one
                // day; otherwise the max age is 0.
                boolean tryCacheFirst = !showingTrackInfo && !mustLoad;
                loadPlaylist(tryCacheFirst ? 1000*60*60*24 : 0); // maxAgeMillis
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio459279/playlist_0";
                Playlist.PlaylistExpander tracks = expander
                        .fromResources(this,
                                R.array.Audio459279_track_files,
                                R.array.Audio459279_track_titles,
                                R.array.Audio459279_track_descriptions,
                                R.array.Audio459279_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a first start while the manager is
            // busy they are derived from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio459279_track_types,
                        R.array.Audio459279_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner, or records the request in
            // startProgressWhenActionReady if the menu is not built yet.
            if (Audio459279_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        int barColor = -1;
        // -1 selects the toolbar-theme colors in applyColors; onToolbarSwatchReady later reapplies
        // with the swatch text color.
        applyColors(barColor);
    }

    /**
     * Tints the transport controls and time texts with themeColor and the shuffle and repeat
     * indicators with accentColor. With color -1 the theme color is the toolbar theme's control
     * color, left unchanged when no toolbar theme attribute exists. updateShuffleIcon and
     * updateRepeatIcon later override the indicator tints per mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.themeColor = color;
        }
        this.accentColor = this.themeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // -1 means no swatch: the controls background stays as it is, but the text color is still
        // applied.
        if (barColor != -1) {
            toolbarSwatchColor = barColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services, registers the four local receivers and refreshes the
     * controls; onStop undoes each step, and the null checks keep a receiver from being registered
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the player service if it is not running; the result arrives
        // later in playerConnection.
        if (!serviceBound && !binding) {
            binding = true;
            // Bind to Music Player Service
            Intent i = new Intent("com.mivorio.dev704580.app868486.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts for load, download and delete all reach AudioCacheServiceReceiver,
            // which redraws the rows.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts go to AudioServiceReceiver, which ignores them unless the service
            // holds this playlist.
            IntentFilter stateChanged = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            stateChanged.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChanged.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            stateChanged.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            stateChanged.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateChanged);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results for load, save, expand and error; PlaylistManagerReceiver swaps in
            // the new playlist or ends the spinner.
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, plmFilter);
            }
        }

        // On a first start audioService is still null, so this shows the idle state;
        // onServiceConnected calls updateUi again once bound.
        updateUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio459279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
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
        // Stores the first fully visible row so refreshAdapter can scroll back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // refresh ads
        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, banner);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio459279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound || this.binding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.binding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped so the next updateUi or setTrackTitle looks the views up again.
        this.titleView = null;
        this.seekBar = null;
        stopBlinking();
        // Collapses the spinner and also clears startProgressWhenActionReady, so a pending spinner
        // request is forgotten.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Starts a full expansion: a skeleton playlist with the current modes becomes the manager's
     * current playlist, then the EXPAND intent carries the four resource array ids and the file
     * name and asks the manager to save after expanding. The outcome arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio459279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459279/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio459279_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459279_track_files);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459279_track_titles);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459279_track_descriptions);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459279_track_types);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459279_playlist.json");
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Gives the playlist to the recycler, creating the adapter on first use, and scrolls to the
     * saved row. A pending auto-play then starts only if the service is stopped or paused on a
     * different playlist, so a track already playing is not cut off; the request is cleared either
     * way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter ad = recyclerView.getAdapter();
        if (ad == null) {
            ad = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio459279);
            recyclerView.setAdapter(ad);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)ad;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist == null || audioService == null) {
            return;
        }
        // Example: autoPlayTrack 3 while the service plays another playlist: it is neither stopped
        // nor paused, so nothing starts, and autoPlayTrack still becomes -1.
        if (autoPlayTrack >= 0) {
            boolean inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean fromAudioList = audioService.isPaused() && !inThisPlaylist;
            if (audioService.isStopped() || fromAudioList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false; // only play one
        } else if (autoPlayFirst) {
            boolean inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean fromAudioList = audioService.isPaused() && !inThisPlaylist;
            if (audioService.isStopped() || fromAudioList) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    // ItemClickListener
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, means there is no row; nothing is
        // played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to newIndex and, when the adapter has an item there and
     * audioService is set, gives the service this playlist and sends a play intent with the index.
     * If the connection is not up, the same intent is used to bind, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", newIndex);
            startService(intent);
            // A null titleView makes updateUi's title condition true, so the new track's
            // now-playing text replaces the old title.
            titleView = null;

            if (!serviceBound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenActionReady remembers
     * a spinner request made before the menu existed, and onCreateOptionsMenu replays it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenActionReady;
    private MenuItem refreshItem;

    private SharedPreferences getPrefs() {
        // Private preferences shared by all instances of this screen; they hold REPEAT_MODE and
        // PLAYLIST_MODE as enum names.
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preferences win; the playlist, then the service, then OFF are used only if no
     * preferences object is available, since readSavedRepeat otherwise always returns a mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = readSavedRepeat();

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = readSavedShuffle();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * A missing key yields OFF; a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeat() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return savedMode;
    }

    private Playlist.ShuffleMode readSavedShuffle() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return savedMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and persists it
     * synchronously with commit; a toast appears only for non-empty text, so menu selections,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String extraText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (extraText != null && extraText.length() > 0) {
            showToast(extraText);
        }
    }

    /**
     * Turning shuffle on regenerates the activity playlist's order; the service's playlist is
     * reshuffled as well unless isIdenticalTo reports it equal to the activity's, so one shared
     * order is not generated twice. The mode is then persisted like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String extraText) {
        Playlist plPlaylist = playlist;
        if (plPlaylist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // generate shuffle order
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // generate shuffle order if it isn't already in place
                if (plPlaylist == null || !audioPlaylist.isIdenticalTo(plPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (extraText != null && extraText.length() > 0) {
            showToast(extraText);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int iconResId = R.drawable.ic_share_black_24dp;
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows progress; without the menu item yet, the
     * request is stored and honoured in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    case OFF:
                    default: menuItemId = R.id.repeat_mode_off; break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter returns to it
                // when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the loaded track in the service (title plus URL when
            // shareable), else from the playlist's current row, and the app name is used when the
            // text is still empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String songTitle = audioService.getNowPlayingText();
                    // A missing title or the no_track placeholder gives no title part, so only a
                    // shareable URL can fill the text.
                    if (songTitle == null || songTitle.length() <= 0
                            || songTitle.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildShareText(item);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service class, the same way play and pause
                    // are.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    // ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows with an invalid index, or with no playlist, get no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; setSound checks the same condition
            // again.
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                if (audioCacheService != null && audioCacheService.isCached(item.url)) {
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
        // -1 means the item carries no row index and belongs to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (canSetRingtone) {
                    // The chain for setting a sound: write-settings permission first, through the
                    // settings screen and onActivityResult if missing, then storage permission in
                    // requestSetSound, then setSound.
                    if (canWriteSettings()) {
                        requestSetSound(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // notification
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetSound(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // alarm
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetSound(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // share
                if (canShare) {
                    // Row share uses buildShareText for that row; a missing playlist or item shows
                    // an error toast and sends nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;

            // Remembers the item and shows progress dialog 3; onPrepareDialog starts the lookup
            // and showTrackInfo replaces the dialog with dialog 2.
            case 6: { // trackInfo
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
                break;
            }
            // Queues a download and hands the cache service a PendingIntent that starts playback
            // of this row when the file is ready, with a nested PendingIntent that reloads the
            // saved playlist. Each PendingIntent gets its own request code from RequestCodes.next,
            // since PendingIntents with equal intents and request codes would otherwise be shared.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem contextAudioItem = playlist.getItem(index);
                    if (contextAudioItem != null && contextAudioItem.isDownloadable()
                            && !contextAudioItem.streamType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist contextPlaylist = playlist;
                        String title = contextAudioItem.title;
                        Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio459279_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio459279_PlaylistManager.createLoadIntent(this, "Audio459279_playlist.json");
                        intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is enqueued directly;
                            // otherwise a DOWNLOAD intent with the same autoplay data starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(contextAudioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", contextAudioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null && audioItem2.isDownloadable()
                            && !audioItem2.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem2.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem2.url);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem3 = playlist.getItem(index);
                    if (audioItem3 != null) {
                        audioCacheService.cancelDownload(audioItem3.url);
                    }
                }
                break;
            case 14: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track of this
            // playlist; start pending is cleared before the intent is sent.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // For the current track of the service's playlist, the service seeks to 0 and the
            // stored progress is reset; for any other row only the stored progress is reset, which
            // needs the cache service. Rows are redrawn only when something was cleared.
            case 18: // clear progress
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        progressCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        progressCleared = true;
                    }

                    if (progressCleared) {
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem6 = playlist.getItem(index);
                    if (audioItem6 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem6.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem6.url);
                            startService(intent);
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
     * Stores the pending request, then sets the sound at once if storage permission is granted.
     * Otherwise it asks for it, first explaining in a dialog when the system says a rationale is
     * due; the type doubles as the request code, and pending state is cleared on refusal or after
     * onRequestPermissionsResult.
     */
    private void requestSetSound(int type, int index) {
        pendingPermission = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, which is still the type stored when the dialog
                        // opened.
                        int requestCode = pendingPermission;
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermission = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio459279.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        requestCode);
                                return;
                            default:
                                pendingPermission = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermission = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Maps the menu type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm.
            switch (type) {
                case 1: setSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSound(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermission = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed; dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestSetSound, and the row comes from pendingIndex stored
     * then. Pending state is cleared in every case, including other codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: // notification sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: // alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermission = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to allow system setting changes; OK opens the system write-settings screen for
     * this app's package with request code 50, and onActivityResult continues from there.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermission = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermission = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermission = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen; the outcome is judged by checking
        // canWriteSettings again, not by resultCode. If allowed and a request is pending, the flow
        // resumes with the storage check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingIndex != -1) {
                    requestSetSound(pendingPermission, pendingIndex);
                }
            } else {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant to check, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from lookup callbacks and from the asset error path. It clears the lookup state at
     * once and posts the UI work to the main thread. A null or ShoutcastMetadata.empty() result shows
     * only the item title. Otherwise the song title follows two line separators, e.g.
     * "Station\n\nSong", and a stream statistics block is built. Artist, album and year are
     * blanked here.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastMetadata info) {
        // Cleared at once, before the posted work runs, so a save in between no longer stores the
        // item and cancelling dialog 3 finds no task to cancel.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 // == compares references, so a result counts as empty only when
                                 // it is the very object empty() returned.
                                 if (info == null || info == ShoutcastMetadata.empty()) {
                                     trackInfoTitle = audioItem.title;
                                     trackInfoShoutcast = "";
                                 } else {
                                     String separator = System.getProperty("line.separator");
                                     if (info.getSongTitle().length() > 0) {
                                         trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
                                     } else {
                                         trackInfoTitle = audioItem.title;
                                     }
                                     // Any nonzero status counts as online.
                                     String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                     // Five lines: status, current and unique listeners, peak,
                                     // maximum and bitrate, joined by the platform line separator.
                                     trackInfoShoutcast = status + separator
                                                     + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                                     + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                                     + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                                     + getString(R.string.metadata_bitrate, info.bitrate);
                                 }
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = audioItem.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // showDialog builds dialog 2 once through onCreateDialog and
                                 // fills it on every call through onPrepareDialog.
                                 showDialog(2);
                                 isNewUrl(audioItem.url);
                             }
                         }
            );
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null lastBadHtml makes any
     * non-null URL new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = url != null && !url.equals(this.lastBadHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: /* track info */
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps the dialog from being reopened after recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();

            case 3: /* get track info */
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; the dialog is then removed so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2: /* track info */
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text has been laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: { /* get track info */
                // Captured in a final local because showTrackInfo clears gettingTrackInfo while
                // the callbacks still need the item.
                final AudioItem trackItem = gettingTrackInfo;
                if (trackItem != null) {
                    if (trackItem.streamType.isLive()) {
                        boolean isNewUrl = isNewUrl(trackItem.url);
                        if (isNewUrl) {
                            final MetadataTask.Listener callback = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            // The listener passes the statistics to showTrackInfo, which posts the
                            // dialog change to the handler.
                            ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(callback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackItem.url });
                        } else {
                            // A URL equal to lastBadHtml skips the network and shows the item's
                            // own fields right away.
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        // For non-live items the lookup result is ignored and null is passed, so
                        // only the item's title and description appear.
                        final MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata fullItemInfo) {
                                showTrackInfo(trackItem, null);
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = trackItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder tracks and url a.mp3 give tracks/a.mp3; an empty
                                // or null folder leaves the url unchanged.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         showTrackInfo(trackItem, null);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { trackItem.url });
                        }
                    }
                } else {
                    // With no item to look up, the stale progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(3);
                                         }
                                     }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE is treated as
     * none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * soundType is a RingtoneManager constant. It needs mounted external storage, a playlist, a
     * valid row and a non-live item; SetRingtoneService then receives the item, the playlist
     * folder and the type, and its results come back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound(int index, int soundType) {
        if (Audio459279.isStorageMounted()) {
            Playlist plPlaylist = playlist;
            if (plPlaylist != null) {
                AudioItem audioItem = plPlaylist.isValidIndex(index) ? plPlaylist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // RingtoneManager.TYPE_RINGTONE is 1, so only a ringtone needs a phone
                        // radio; notification (2) and alarm (4) sounds go through regardless.
                        if (hasPhoneRadio() || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", plPlaylist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats the item into the listening_to string. A title gets artist, album and year in
     * parentheses when present, plus the URL when shareable; without a title the URL alone is
     * used, and a null item gives empty text. Example: title Song, artist A, album B gives Song
     * (A, B).
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable item appends its URL after the title, separated by a space when the
                // title is non-empty.
                text = item.isUrlShareable()
                        ? (title.length() > 0 ? title + " " : title) + item.url
                        : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * One Toast is reused, so repeated mode changes replace the visible text rather than queueing
     * new toasts.
     */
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

    /**
     * The view lookups are cached in fields; onStop drops seekBar and titleView so they are found
     * again later.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText so onSaveInstanceState can keep it and other methods can
     * compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title; // so we can restore it later
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view to exist; it always leaves the time visible so stopping never lands in
     * the hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the Stopped state: seek bar to 0 and time text 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file of that name in
     * the cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // hands the loaded playlist to the service, keeping the current track if the service plays the same playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds this very playlist no index work is needed; only
                // the playback state is copied below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the loaded playlist holds the item
                    // the service reports as current there. Otherwise the item is looked up in the
                    // loaded playlist, first as an item and then by its URI, and -1 means it was
                    // not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 4, but row 4 of the loaded list is
                    // another track; indexOf finds the service's item at 6, so the loaded
                    // playlist's index becomes 6. An index of -1 leaves the loaded index as it is.
                    if (trackIndex == -1
                            || !AudioItem.areSameTrack(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which simply gives it the
            // loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads both modes through the preference-first lookup and redraws both indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // toggle to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // toggle to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // toggle to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Looks the seek bar up afresh on each call. With the service holding this playlist it shows
     * duration, position and title, starts progressUpdater while playing and lets the user seek;
     * otherwise it resets everything to the idle no_track state and redraws the rows.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, none
                    // is shown yet or it is the no_track placeholder, so an error text already
                    // shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for this playlist; the time text follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter ad = recyclerView.getAdapter();
            if (ad != null) {
                ad.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is tinted themeColor and off accentColor, the same active and inactive colors the
     * repeat icon uses.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted
     * themeColor and OFF accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAgeMillis as the allowed age;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.action.LOAD", null,
                this, Audio459279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459279_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's current slot before the SAVE intent naming the same
     * file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.action.SAVE", null,
                this, Audio459279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459279_playlist.json");
        Audio459279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row saved by saveListState, or the top when none was saved; getPreferences is
     * private to this activity class.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    /**
     * A list with no fully visible row stores 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty without calling super, so the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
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
     * Applies manager results. LOADED and EXPANDED adopt the manager's current playlist with the
     * modes in force, sync it into the service and redraw; NOT_LOADED falls back to an expansion;
     * SAVED needs no action; ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or the same one, and the service then also receives the new list
                // below.
                final boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // keep the current modes for the loaded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459279_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Writes the loaded list back through the manager after it has been synced
                    // into the service.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    // A track of this playlist left paused resumes the blinking cue.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // keep the current modes for the expanded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459279_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist, whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app868486.Audio459279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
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
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.audio = Audio459279.this;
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
     * Updates the controls from player broadcasts, but only while the service holds this playlist.
     * STATE_CHANGED sets buttons, blinking and title per state and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * the message as the title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full updateUi reloads duration and position and restarts
                        // progressUpdater for the new playback.
                        updateUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused shows play and blinks the time until another state stops the
                        // blinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a shown title other than no_track
                // is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the player is doing,
     * off the main thread, and redraws the rows in onPostExecute when anything changed. audio must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459279 audio;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean)o;

            // Unboxes the Boolean from doInBackground; a cancelled task or a missing recycler
            // skips the redraw.
            if (!this.isCancelled() && updated && this.audio.recyclerView != null) {
                RecyclerView.Adapter ad = this.audio.recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isPlaylistPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead, so no row counts as selected.
                    AudioItem playingItem = isPlaylistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem thisItem = audio.playlist.getItem(i);
                        if (thisItem != null) {
                            String url = thisItem.url;
                            boolean isSelected = thisItem.isSameTrack(playingItem);

                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is missing, or with
                                // caching off, loses the flag; a DOWNLOADED state without the flag
                                // gets it when the file exists, or drops to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        // the downloaded file is gone
                                        audio.audioCacheService.setDownloadedFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading; otherwise a PLAYING or STREAMING record that is not
                                // the current track is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (thisItem.isDownloadable() && !thisItem.streamType.isLive()) {
                                        audio.audioCacheService.download(thisItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isSelected)) {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state skips
                            // the update.
                            if (isPlaylistPlaying && isSelected) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play states are left as
                    // stored.
                    int size = audio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem thisItem = audio.playlist.getItem(i);
                        if (thisItem != null) {
                            String url = thisItem.url;
                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // the downloaded file is gone
                                    audio.audioCacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Return result so our post-execution callback can process it.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
