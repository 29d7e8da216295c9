/*
 * Shows a playlist screen that plays audio through a bound AudioService, manages downloads through
 * a bound AudioCacheService, and mirrors playback in a seek bar, a track title, play and pause
 * buttons and shuffle and repeat indicators. The playlist is either built on the spot from
 * resource arrays or, when Playlist.isExpandable says so, requested from
 * Audio461335_PlaylistManager, which answers with local broadcasts and hands the result over
 * through getLastPlaylist. onStart binds both services and registers four local receivers, and
 * onStop saves state, unbinds and unregisters them, so bindings and receivers exist only between
 * those two calls. The playlist field is passed to the service with setPlaylist, and
 * isCurrentPlaylistActive, which compares it with the service's list, gates most control updates.
 * Shuffle and repeat modes persist in shared preferences, and each context menu entry carries its
 * action in the group id and its playlist position in the item id.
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

public class Audio461335 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1, meaning not yet read; onCreate fetches it from AppUtils only while it is still
     * -1, and both share actions pass it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Together with pendingResultCode, remembers a context menu action (1 ringtone, 2 notification
     * sound, 3 alarm sound) while a permission prompt or the system settings screen is open; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position the pending action applies to; the paths that give up on the
     * action or finish it reset both fields to -1 together.
     */
    private int pendingResultCode = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour of the control bar, stored only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * toast rather than creating another one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyToolbarColors recomputes it from the toolbar theme
     * or from a supplied colour.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Muted tint for the shuffle and repeat buttons when they are off; derived from themeColor by
     * applyToolbarColors, or left equal to it when the toolbar theme attribute is missing.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * These four flags decide which ringtone, notification, alarm and share entries
     * onCreateItemContextMenu adds, and onContextItemSelected checks them again; as initialised,
     * only the share entry of the four is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True pins the share item to the toolbar as an action with its own icon; false removes the
     * item from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Visibility the next blink tick applies to the current time label; it is flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main thread; the metadata listeners
     * use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * At most one reconciliation task runs at a time: AudioCacheServiceReceiver starts a new one
     * only when this is null or finished, and onStop cancels and clears it.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and refreshAdapter first gets to act on it plays the track and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // Set while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    /**
     * Obtained in onCreate; the same manager registers the four receivers in onStart and
     * unregisters them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created in onStart only while its field is null and is unregistered and set
     * back to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Content view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, carried across recreation and applied after layout in
     * onPrepareDialog; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are what dialog 2 displays; each row is hidden when its string is
     * null or empty, while an empty title shows the track_has_no_title text instead. They are
     * filled by setTrackInfo or by the metadata listener and survive recreation through the saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state, so a recreated activity can start the fetch again in onPrepareDialog; it is
     * cleared once the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Fetch currently running for the info dialog; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * URL compared by isNotLastBadUrl: when a live stream's URL equals it, no stream fetch runs
     * and the dialog shows empty stream info. Being volatile, writes from another thread are seen
     * here.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Audio461335_PlaylistManager rather than being built in
     * onCreate; it controls reloading in onRestart and saving in onStop, and is kept in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play from track 0 once both the playlist and the service are available; it is
     * cleared when acted on.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null before the menu exists or when the refresh entry
     * was removed; showRefreshAction expands it as a progress action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu starts the
     * progress action later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it for playlists the manager
     * expands.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; its OK button or a cancel clears it. It is
     * saved, and a restored true value makes onCreate request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list and handed to the service with setPlaylist. When
     * onServiceConnected finds that the service already holds the same playlist, this field is
     * pointed at the service's own object; PlaylistCacheTask also reads it from its worker thread.
     */
    private Playlist playlist;
    private MetadataLoader playlistLoader;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindPending
     * marks a bindService call not yet undone by onStop. Together they keep onStart and playTrack
     * from binding twice.
     */
    private boolean serviceBound;
    private boolean bindPending = false;
    /**
     * Calls into the service are guarded by null checks on this reference rather than by
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder; cacheBound tracks the binding, and the context menu
     * falls back to starting the service with intents when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * seekBar and titleView are nulled in onStop and looked up again on the next update; the other
     * views are looked up once and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs when the audio service binds: stores the service, updates the controls, reconciles the
     * local and service playlists and then performs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and its get() result is
            // stored as is, so the null checks that follow also cover an empty reference.
            ServiceBinder binder = (ServiceBinder) service;
            Audio461335.this.audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so they show the service's state before any playlist
            // swap or autoplay below.
            updateSeekBarAndTitle();

            // Handle start of play
            if (Audio461335.this.audioService != null && isCurrentPlaylistActive()
                    && Audio461335.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist is signalled by blinking the current time label.
                startBlink();
            }

            // Set initial service playlist if not current
            if (playlist != null && Audio461335.this.audioService != null) {
                Playlist servicePlaylist = Audio461335.this.audioService.getPlaylist();
                // A non-empty service list is kept, and the local one is replaced by it only when
                // isSamePlaylist reports the same playlist; an empty or missing service list is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Grab track data from service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's object brings along its current index and playback
                        // state, and the adapter is pointed at it so the rows match.
                        playlist = servicePlaylist;
                        // Resets the service's start index and clears its pending start, the same
                        // pair of calls this class makes before its play, pause, stop and restart
                        // requests from the list.
                        Audio461335.this.audioService.startIndex = 0;
                        Audio461335.this.audioService.setStartPending(false);

                        // Refresh adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Empty service playlist, set it
                    Audio461335.this.audioService.setPlaylist(playlist);
                    Audio461335.this.audioService.startIndex = 0;
                    Audio461335.this.audioService.setStartPending(false);
                }

                // Auto-play specific track from starting or resuming player
                if (autoPlayTrackIndex >= 0) {
                    // A specific index from the launching intent wins over autoPlayPending; both
                    // are cleared so the play happens once per launch.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) { // Auto-play from start
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat indicators are repainted after the playlist may have changed.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. bindPending stays set, so onStop still unbinds. The
            // audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, selects the shared cache file and then passes this screen's own
     * cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // selectCache is called before mergeAndDeleteCache; keep that order when changing
            // either call.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461335_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect only the flag and playlistLoader are cleared; audioCacheService keeps
            // its reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time view while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Acts only once the label has been looked up. With blinkVisible starting false, the
            // first tick hides the label and the next shows it, alternating until stopBlink makes
            // it visible again.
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
     * Updates the seek bar and elapsed time, then schedules itself again 1000 ms later while the
     * service is playing; once playback stops or onStop clears seekBar, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio461335.this.audioService != null) {
                if (Audio461335.this.seekBar != null) {
                    int position = Audio461335.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1) {
                        Audio461335.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio461335.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (Audio461335.this.audioService.isPlaying()) {
                        Audio461335.this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reachability is delegated to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Parent screens are listed by class name in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461335_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained once here; onStart and onStop use it for all four receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461335_activity_title);

        // The controls come from a ViewStub replaced by the music_controls layout; NO_ID leaves
        // the inflated root with the id from that layout instead of assigning a new one.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; the stub is hidden only if that is null.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The transport buttons exist only after the stub is inflated; onClick handles all their
        // clicks, and play and pause are cached in fields because updatePlayPauseButtons toggles
        // them.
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

        // There is no null check here: the layout must contain the recycler, since many methods
        // below call recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize declares that adapter content changes don't change the RecyclerView's
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore
        boolean restoringTrackInfo;
        // Restores from the keys written by onSaveInstanceState; the key strings must stay
        // identical on both sides.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A fetch that was running counts as restoring the info dialog, which later makes
                // loadPlaylist get a max age of 0.
                restoringTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461335_PlaylistManager.getLastPlaylist();
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the label through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not replay
        // the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made here; the
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio461335_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable decides from the track type and file arrays whether the manager must
            // build the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461335_track_types, R.array.Audio461335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The default max age is 86400000 ms, 24 hours; when the info dialog is showing or
                // being restored, 0 is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Playlists that don't need the manager are built synchronously from the four
                // resource arrays, with the same file name, modes and id that expandPlaylist sets,
                // and shown at once through refreshAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio461335/playlist_33";
                builder = builder.fromResources(this, R.array.Audio461335_track_files, R.array.Audio461335_track_titles, R.array.Audio461335_track_descriptions, R.array.Audio461335_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The activity class name is the playlist id on both the direct and the manager
                // path.
                builder.playlistId = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On recreation the saved playlistExpandable and needRefreshAction stand; only a fresh
            // start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461335_track_types, R.array.Audio461335_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the progress action while an expansion is still running.
            if (Audio461335_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Chooses themeColor (from the toolbar theme when color is -1, else color itself) and a muted
     * inactiveColor, then tints play, pause, prev, next and the title and time labels with
     * themeColor and the shuffle and repeat buttons with inactiveColor. Those two stay
     * inactive-looking until updateShuffleIndicator or updateRepeatIndicator repaints them. If the
     * theme attribute is missing and color is -1, themeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeAttr));
            }
        } else {
            themeColor = color;
        }
        // inactiveColor starts equal to themeColor so it has a value when the muted variant can't
        // be computed.
        inactiveColor = themeColor;

        int inactiveAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (inactiveAttr != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, inactiveAttr), themeColor);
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
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the bar keeps its background and only the text colour is applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // A textColor of -1 falls back to the theme colour inside applyToolbarColors.
        applyToolbarColors(textColor);
    }

    /**
     * Yields "audio_event": the literal "Audio" is lowercased and "_event" appended.
     */
    private static String getEventKey() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound and no bind in progress
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService so a repeated onStart or a playTrack before
            // the connection arrives doesn't bind again; BIND_AUTO_CREATE creates the service if
            // it isn't running.
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE is sent as 0, as in onClick's play intent and the download-and-play
            // intent.
            startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound) {
            // The same START intent is used for startService and bindService.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver field is declared next to the AudioCacheServiceReceiver class; it listens
        // for LOADED, DOWNLOADED and DELETED.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Register for service broadcasts
        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService; AudioServiceReceiver drops them unless the
            // service holds this activity's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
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

        // Register for ringtone broadcasts
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of load, expand and save requests and errors from
            // Audio461335_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the disabled no_track state until
        // onServiceConnected calls it again.
        updateSeekBarAndTitle();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED a load with a 24-hour max age, and any other status nothing.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461335_PlaylistManager.readStatus(this);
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list's scroll position so the next refreshAdapter scrolls back to it.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists a manager-built playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio461335_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also lets PlaylistCacheTask's loop stop at its next isCancelled check.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding when bound or when a bind was requested. bindPending is cleared as well so the
        // next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The cache service keeps running after unbinding because onStart also started it.
        unbindService(cacheConnection);
        cacheBound = false;
        // Receivers are unregistered and nulled so the null checks in onStart register them again.
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces the next update to look them up again; progressRunnable stops
        // rescheduling while seekBar is null.
        titleView = null;
        seekBar = null;

        // Collapses the progress action and clears the deferred start flag.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the pending item, the blink timer and the
        // service reference before the base class finishes.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; onCreate and onPrepareDialog start it again from this
        // item.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Showing track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the key is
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

        // Progress state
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
     * Starts the manager's EXPAND action with the resource array ids and the JSON file name. A
     * playlist with the same file name, modes and id is handed over first through setLastPlaylist;
     * the result comes back as a PLAYLIST_EXPANDED broadcast and is read with getLastPlaylist in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461335_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio461335/playlist_33";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio461335_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461335_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461335_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461335_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461335_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461335_playlist.json");
        // Asks the manager to save after expanding; the receiver's EXPANDED branch, unlike its
        // LOADED branch, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the progress action until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position, then handles pending autoplay if the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as click and context menu listener, plus the row
            // layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461335));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // The pending track plays only if the service is stopped, or paused on a different
                // playlist; a track paused on this same playlist is left alone. Example: index 2
                // with the service paused on this playlist plays nothing, yet the index is still
                // reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an index, autoplay from track 0 applies only when autoPlayPending was
                // set.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Reached only after one of the autoplay branches ran, so the pending flag is consumed
            // here.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current, then asks the service to play it through a start intent
     * carrying TRACK_INDEX. Both an adapter item at that position and a service reference are
     * required; without the service only the playlist index moves. When the service isn't bound,
     * the same intent is used to bind, and onServiceConnected refreshes the controls later.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = (AudioItem) adapter.getItem(position);
        }

        if (clickedItem != null && audioService != null) {
            // The service gets the local playlist before the play intent, so the index refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // Handle case where we have no service
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndTitle();
        }
    }

    /**
     * Preference file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, repaints the indicator and
     * stores the mode's enum name under REPEAT_MODE with a synchronous commit. A toast appears
     * only for a non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save for startup
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle off only changes the mode; no reordering is done here. The service's list is
     * shuffled only when isIdenticalTo does not report a match with the local one, so a shared
     * list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Each selection of SHUFFLE reshuffles the local list, even when it was already in
            // shuffle mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save for startup
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key readSavedShuffleMode
                // reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. Because
     * readSavedRepeatMode returns OFF as the default whenever the preference file is available,
     * the later fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same order as getRepeatMode, ending in SEQUENTIAL; the stored default already yields
     * SEQUENTIAL when nothing was saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text isn't a RepeatMode name,
            // so renaming enum constants affects already saved preferences.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the position saved by saveListState under listIndex, or to the top when none was
     * saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, for example on an empty or not yet laid out
            // list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state and current index are stored alongside the
                    // scroll position.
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

        // With shareAsAction the share item is pinned as a toolbar action with a share icon;
        // otherwise it is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needRefreshAction is set; if progress was requested
        // before the menu existed, it starts now.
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
        // Set state of indicator views
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the current modes. Example: a repeat mode of
        // ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single, and OFF or any
        // other value checks repeat_mode_off.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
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
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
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
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, then starts a new expansion of the playlist.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                AudioItem audioItem = null;
                // The text is built from the service's track name, skipping the "no track"
                // placeholder, plus the item's uri. Failing that, it comes from the local current
                // item, and as a last resort it names the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the share text comes from the local current
                    // item through formatNowPlaying.
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // The app name stands in when no track text could be built.
                    String appName = AppUtils.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start intent with its stop action; nothing happens
                // without a service reference.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not marked handled go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known, a local playlist exists and isSamePlaylist reports that
     * the service holds the same playlist.
     */
    private boolean isCurrentPlaylistActive() {
        if (this.audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds actions for a valid row, each with the playlist position as item id and the action
        // as group id: 6 track info, 1 ringtone (needs telephony), 2 notification sound, 3 alarm
        // sound, 4 share, and for downloadable non-live items 19 delete, 13 cancel, or 11 and 12
        // download.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem lastClickedItem = playlist.getItem(position);
            if (lastClickedItem != null) {
                menu.setHeaderTitle(lastClickedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && canHaveTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file gets the cache entries onContextItemSelected handles, by its state.
            if (lastClickedItem != null && lastClickedItem.isDownloadable() && !lastClickedItem.streamType.isLive()) {
                // Without the cache service the state is taken as NONE, so the download entries
                // are offered.
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(lastClickedItem.url).state : CacheItem.CacheState.NONE;
                // A cached file offers deletion whatever its state; a queued or downloading item
                // offers cancellation; anything else offers the two download entries.
                if (audioCacheService != null && audioCacheService.isCached(lastClickedItem.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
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
        // The item id is the playlist position and the group id is the action, as set up in
        // onCreateItemContextMenu. Changing either numbering there means changing the switch below
        // to match.
        int position = item.getItemId();
        // -1 is not a position, so such items go to the base class.
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first; when it is granted,
                        // storage permission is checked next, otherwise the user is sent to the
                        // settings screen with the action remembered.
                        if (canWriteSettings()) {
                            checkWritePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkWritePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkWritePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // formatNowPlaying wraps its text in listening_to; the app name is
                                // the fallback for an empty result.
                                String text = formatNowPlaying(selectedItem);

                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackItem to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // PendingIntents whose intents differ only in extras are matched by
                            // request code, so a shared code would hand back an earlier one with
                            // its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist copy = playlist;

                            String trackTitle = trackItem.title;

                            // Addresses AudioService by class rather than through audioService, so
                            // the intent doesn't depend on a bound service.
                            Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (copy != null) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", copy.id);
                            }
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461335_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
                            }

                            // Extra playlist info for broadcast
                            Intent loadIntent = Audio461335_PlaylistManager.createLoadIntent(this, "Audio461335_playlist.json");
                            // The manager's load intent for the playlist file travels as a
                            // PendingIntent extra of the play intent.
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Start playing when downloaded
                            PendingIntent autoIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The cache service receives the play PendingIntent along with the
                            // download; without a bound cache service the same request goes
                            // through a DOWNLOAD intent with AUTOPLAY true.
                            if (autoIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.url, false, true, autoIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // save to cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                            // Plain download: a direct call when the cache service is bound,
                            // otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row's track.
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the service's current track of this same
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // restart
                    // Restart: for the current track of this playlist the service seeks to 0 and
                    // the cached progress is reset; for any other track only the cached progress
                    // is reset. The rows are redrawn if either happened.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Delete: a direct call when the cache service is bound, otherwise
                                // a DELETE intent.
                                audioCacheService.deleteCachedFile(trackItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", trackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Remembers the action and position, then needs WRITE_EXTERNAL_STORAGE. If it is missing, it
     * either explains first, when the platform asks for a rationale, or requests it at once, using
     * the action number as the request code so onRequestPermissionsResult can map back. If already
     * granted, the sound type for the action is applied immediately and the pending pair is
     * cleared.
     */
    private void checkWritePermission(int requestCode, int resultCode) {
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = resultCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which still holds the action
                                // while the dialog is open.
                                ActivityCompat.requestPermissions(Audio461335.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: // ringtone
                    setRingtoneOrSound(resultCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setRingtoneOrSound(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setRingtoneOrSound(resultCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; the cancel
     * listener covers dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu actions; only the first grant result is
        // examined, and the position comes from pendingResultCode. Other codes go to the base
        // class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, so a later grant can't replay an old
        // action.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Remembers the action and position and, after confirmation, opens the system write-settings
     * screen for this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestCode, int resultCode) {
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = resultCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio461335.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings check, so access is taken as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called by the stream metadata listener: clears the fetch state, then on the handler's thread
     * closes the progress dialog, fills the fields from item and info, and opens the info dialog
     * with its scroll at the top.
     */
    private void showStreamInfo(final AudioItem item, final ShoutcastMetadata info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml. Example: with lastBadHtml null,
     * any non-null URL returns true.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog; once created they
        // are reused and prepared again on each showDialog until removeDialog discards them.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets the item; with
                // no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each field sets its text and shows its heading, line and text together, or
        // hides all three when empty; the title instead falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // For dialog 3, starts the fetch suited to pendingTrackItem: stream info for live
            // streams, asset metadata for bundled files, remote metadata otherwise. Each started
            // fetch returns early, so only a missing item or a failed asset reaches the paths that
            // just close the progress dialog.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.streamType.isLive()) {
                    // A live stream whose URL matches lastBadHtml is not queried; empty stream
                    // info is shown at once.
                    if (isNotLastBadUrl(trackItem.url)) {
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                showStreamInfo(trackItem, info);
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { trackItem.url });
                        return;
                    }
                    showStreamInfo(trackItem, ShoutcastMetadata.empty());
                    return;
                }
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(ShoutcastMetadata m) {
                        // The listener takes title, album, artist and year from the metadata,
                        // leaves the stream field empty so its row is hidden, and uses the item's
                        // own description.
                        String title = m.getTitle(), album = m.getAlbum(), artist = m.getArtist(), year = m.getYear();
                        metadataTask = null;
                        pendingTrackItem = null;
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        // Dialog changes are posted to the handler rather than made inside the
                        // listener.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String uri = trackItem.url;
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder "music" and url "a.mp3" open "music/a.mp3", while a null or empty
                        // folder opens "a.mp3" as is.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] { trackItem.url });
                return;
            }
            // No pending item, so only the progress dialog is closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings used. If access was granted in the settings screen,
        // the remembered action continues with the storage permission check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    checkWritePermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, then redraws the list if anything changed. The activity
     * field must be set before execute, as AudioCacheServiceReceiver does, and the task reads the
     * activity's fields from its worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio461335 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needRefresh = (Boolean) o;
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // Needs both a playlist and a bound cache service; with the audio service it also
            // syncs playing states, without it only the downloaded flags.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, an empty item stands in for the current
                    // track.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (playlistIsPlaying) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem listItem = activity.playlist.getItem(position);
                        if (listItem != null) {
                            String rawUri = listItem.url;
                            boolean isCurrent = listItem.isSameTrack(audioItem);
                            if (activity.audioCacheService.hasItem(rawUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(rawUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while caching is on and the
                                    // file exists in the cache directory. Example: caching
                                    // disabled and the flag set, so the flag is cleared and
                                    // needRefresh becomes true.
                                    if (!(cacheEnabled && activity.fileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(rawUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(rawUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // Check for queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; a PLAYING or STREAMING state on an item that isn't the
                                // service's current track of this playlist becomes STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.streamType.isLive()) {
                                        activity.audioCacheService.download(listItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // Update the current item to match the playing state
                            if (playlistIsPlaying && isCurrent) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, by the
                    // same rules as above; items needing no change are skipped with continue, so
                    // they don't set needRefresh.
                    int trackCount = activity.playlist.size();
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem listItem = activity.playlist.getItem(position);
                        if (listItem != null) {
                            String rawUri = listItem.url;
                            if (activity.audioCacheService.hasItem(rawUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(rawUri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(rawUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(rawUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(rawUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needRefresh;
        }
    }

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
     * Checks in order external storage, a playlist, a valid position and a non-live item, and
     * refuses a ringtone on a device without telephony. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type; each failure shows a message,
     * naming the sound type where it concerns storage or live streams.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem lastClickedItem = null;
                if (playlist.isValidIndex(position)) {
                    lastClickedItem = playlist.getItem(position);
                }
                if (lastClickedItem != null) {
                    if (!lastClickedItem.streamType.isLive()) {
                        if (!canHaveTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Devices without telephony cannot use a ringtone
                            Toast.makeText(Audio461335.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", lastClickedItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String typeString = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    private boolean canHaveTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no telephony.
        boolean allowTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            allowTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return allowTelephony;
    }

    private static boolean isStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URL when the item
     * allows sharing it, and falls back to the URL alone when there is no title; the result is
     * passed through listening_to. Example: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String nowPlayingInfo = title;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingInfo += " (";
                    if (haveArtist) {
                        nowPlayingInfo += artist;
                        if (haveAlbum) {
                            nowPlayingInfo += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingInfo += album;
                        if (haveYear) {
                            nowPlayingInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingInfo += year;
                    }
                    nowPlayingInfo += ")";
                }
                if (item.isUrlShareable()) {
                    if (nowPlayingInfo.length() > 0) {
                        nowPlayingInfo += " ";
                    }
                    nowPlayingInfo += item.url;
                }
                nowPlaying = nowPlayingInfo;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item as a progress view; before the menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // Defer starting the animation
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and, when the service holds this playlist, shows its track, position
     * and duration and installs a listener that seeks on user drags. Otherwise it disables the
     * bar, zeroes both times, shows no_track, stops blinking and redraws the rows.
     */
    private void updateSeekBarAndTitle() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when no title view is
                    // known yet, no status was set, or the status is no_track, so a message such
                    // as an error shown earlier isn't overwritten here.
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
                    // Starts the progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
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
                // audioService is non-null on this branch, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age in milliseconds; the answer
     * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.action.LOAD", null, this, Audio461335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461335_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.action.SAVE", null, this, Audio461335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461335_playlist.json");
        // The playlist to save is handed over through setLastPlaylist before the SAVE intent
        // starts.
        Audio461335_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist;
        // otherwise play shows, so exactly one of the two is visible.
        isPlaying = isPlaying && isCurrentPlaylistActive();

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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE tints the button with themeColor; any other mode restores the shuffle
            // drawable and the inactive tint.
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the repeat drawable
            // in themeColor, and OFF or any other value uses the inactive tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String str) {
        // The label is looked up once and kept; unlike seekBar and titleView, onStop doesn't clear
        // it, and the same holds for currentTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view isn't found, so the saved state carries the latest
        // title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlink() {
        // Does nothing until the time label has been looked up; otherwise the timer stops and the
        // label is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean fileExists(String path) {
        // Names are resolved inside the cache service's directory; a missing service or an empty
        // name counts as absent.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata info) {
        // This is a reference comparison with ShoutcastMetadata.empty(); any other instance is treated as
        // real stream data.
        if (info != null && info != ShoutcastMetadata.empty()) {
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune". The stream block lists online status (status other than 0), current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so those rows stay hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Zeroes the seek bar and the time label, looking the bar up if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Carries the service's current position and state over to the newly loaded playlist
    private void syncServicePlaylist(Playlist loaded) {
        // Acts only with both a service and a loaded list. If the service's list isn't identical
        // to the current local one but is the same playlist, the loaded list's current index is
        // set to the service's track: its index if that slot holds the same track, else the track
        // found by item, then by URL. A service list of another playlist leaves the service
        // untouched. Example: service index 4, loaded slot 4 differs, service track found at 6, so
        // index 6.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loaded.indexOf(serviceItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded list, which then becomes
                // the service's playlist.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the manager's broadcasts: LOADED and EXPANDED replace the local playlist with
     * getLastPlaylist, keep the current modes, sync it with the service and refresh the list;
     * NOT_LOADED starts an expansion; an expansion error hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: false without a service or when the
                // service holds another playlist, true when it holds this one or none.
                boolean playlistIsPlaying = true;
                if (Audio461335.this.audioService == null
                        || Audio461335.this.audioService.getPlaylist() != null && !Audio461335.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist copy = Audio461335_PlaylistManager.getLastPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    // A freshly loaded list is saved back through the manager right away.
                    savePlaylist();

                    // playlistIsPlaying implies a service, so this call has a reference.
                    if (playlistIsPlaying) {
                        Audio461335.this.audioService.setPlaylist(playlist);
                        Audio461335.this.audioService.startIndex = 0;
                    }
                    updateSeekBarAndTitle();

                    if (Audio461335.this.audioService != null && isCurrentPlaylistActive()
                            && Audio461335.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this playlist starts the blink.
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (Audio461335.this.audioService == null
                        || Audio461335.this.audioService.getPlaylist() != null && !Audio461335.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist copy = Audio461335_PlaylistManager.getLastPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (playlistIsPlaying) {
                        Audio461335.this.audioService.setPlaylist(playlist);
                        Audio461335.this.audioService.startIndex = 0;
                    }
                }
                // The progress action is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio461335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status text outside PlaylistStatus; of the error
                    // statuses only ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * cache is first checked against the files on disk by a PlaylistCacheTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only LOADED starts a reconciliation task, and only when none is running; every
            // broadcast redraws the rows.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (playlistCacheTask == null || playlistCacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                playlistCacheTask = new PlaylistCacheTask();
                playlistCacheTask.activity = Audio461335.this;
                playlistCacheTask.execute();
            }
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; null while not registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore intents that aren't for the current playlist
            if (!isCurrentPlaylistActive()) {
                // Broadcasts are dropped unless the service holds this activity's playlist.
                return;
            }

            // State changed
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the new title and the pause button with zeroed progress; Stopped
                // zeroes progress and blanks a real title; Playing refreshes the controls; Paused
                // shows play and blinks.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio461335.this.audioService != null) {
                            setTrackTitle(Audio461335.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update indicator
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change so their states follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position changed
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio461335.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    Audio461335.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Now playing text changed
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the service is stopped
                // and a real title is shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (Audio461335.this.audioService != null && Audio461335.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }

            // Track changed
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Error
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // An error replaces the track title with its message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
