/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and follows their
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so the receivers and
 * bindings only exist between those two calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio459281_PlaylistManager, which returns its result through a
 * static current-playlist slot plus a broadcast. Shuffle and repeat choices are stored in
 * SharedPreferences and copied into the playlist, the service and the indicator buttons.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

public class Audio459281
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen asks the same checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();
    /**
     * Background colour of the control bar, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and several handlers
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy. Most methods test it for
     * null first, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. When it is null, download and delete requests go out as
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache check runs at a time: the cache receiver starts a new one only when this
     * is null or FINISHED, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, kept in fields so they survive recreation through the
     * saved instance state and can be redrawn by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up while the progress dialog (id 3) is up. It is
     * saved as a Parcelable, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * URL of the last live stream whose lookup failed or returned no data. hasNewTrackInfo uses it
     * so that this stream is not queried again. The field is volatile, so a write made on one
     * thread is visible on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager rather than being built in onCreate. It
     * decides whether onStop saves, whether onRestart reloads and whether a refresh action exists.
     */
    private boolean playlistExpandable;
    private boolean needsInitialPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu starts the spinner once refreshItem is known.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be on screen. It is saved, so that a recreated
     * activity can tell the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * The list's playlist. It is either built in onCreate or adopted from the manager's slot. When
     * the service holds the same playlist, onServiceConnected swaps in the service's instance.
     */
    private Playlist playlist;
    private MetadataLoader dialogTask;
    /**
     * These view references are looked up lazily. onStop clears seekBar and titleView, which
     * forces a fresh lookup after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Accent colour read once in onCreate. The constructor's -1 marks it as not read yet, and it
     * is passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int appAccentColor;

    /**
     * The pending ringtone action: type 1, 2 or 3 for ringtone, notification or alarm, plus the
     * row index. -1 in both means no action is pending. These fields carry the action across the
     * asynchronous permission steps.
     */
    private int pendingPermissionType;
    private int pendingPermissionArg;
    private PlayerType streamType;
    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast;
    /**
     * themeColor tints the main controls and accentColor the inactive shuffle and repeat
     * indicators. Both start from the same constant until applyToolbarColors replaces them.
     */
    private int themeColor;
    private int accentColor;
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context
     * menu, and they are checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Blink phase for the current-time label: each tick shows or hides the label according to this
     * flag and then flips it.
     */
    private boolean timeVisible;
    /**
     * Created during construction, so it posts to the thread that built the activity. The dialog
     * switches from metadata callbacks are posted through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
     * the service and the playlist exist, and then reset to -1.
     */
    private int autoPlayIndex;

    /**
     * -1 marks appAccentColor, the pending permission request, the display rotation and the
     * auto-play index as unset. The ringtone, notification and alarm entries start disabled; share
     * starts enabled.
     */
    public Audio459281() {
        this.appAccentColor = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Both colours hold this fixed starting value until applyToolbarColors sets them from the
        // toolbar theme or from the swatch.
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        // Runs when binding completes. It stores the service, refreshes the controls and
        // reconciles the two playlists, so that the activity and the service share one Playlist
        // object whenever they describe the same list.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio459281.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio459281.this.serviceBound = true;
                Audio459281.this.updateNowPlaying();
                // A paused service on this playlist restarts the blinking time label here, as the
                // Paused branch of AudioServiceReceiver does when the state changes.
                if (Audio459281.this.audioService != null && Audio459281.this.isPlayingThisPlaylist() && Audio459281.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio459281.this.blinkTimer != null) {
                    Audio459281.this.blinkTimer.start();
                }
                if (Audio459281.this.playlist != null && Audio459281.this.audioService != null) {
                    final Playlist servicePlaylist = Audio459281.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds this playlist, its instance replaces the
                        // local one and the adapter is pointed at it. The list then shows the
                        // service's current index and state, and both sides change the same
                        // object.
                        if (Audio459281.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio459281.this.playlist = servicePlaylist;
                            Audio459281.this.audioService.startIndex = 0;
                            Audio459281.this.audioService.setStartPending(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio459281.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A service whose playlist is null or empty receives this activity's
                        // playlist, with resume index 0 and no pending start.
                        Audio459281.this.audioService.setPlaylist(Audio459281.this.playlist);
                        Audio459281.this.audioService.startIndex = 0;
                        Audio459281.this.audioService.setStartPending(false);
                    }
                    // An AutoPlayTrack index takes priority over needsInitialPlay. Both are
                    // cleared after use, so a later reconnection does not start playback again.
                    if (Audio459281.this.autoPlayIndex >= 0) {
                        Audio459281.this.playTrack(Audio459281.this.autoPlayIndex);
                        Audio459281.this.autoPlayIndex = -1;
                        Audio459281.this.needsInitialPlay = false;
                    }
                    else if (Audio459281.this.needsInitialPlay) {
                        Audio459281.this.playTrack(0);
                        Audio459281.this.needsInitialPlay = false;
                    }
                }
                // The indicators are refreshed once the service is known, because getPlaylistMode
                // and getRepeatMode can read their mode from it.
                Audio459281.this.updateShuffleIndicator(Audio459281.this.getPlaylistMode());
                Audio459281.this.updateRepeatIndicator(Audio459281.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy, and
                // onStop unbinds whenever serviceBound or bindPending is set.
                Audio459281.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio459281.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio459281.this.cacheBound = true;
                // Once connected, the cache service is told which cache file to use, and then
                // asked to merge and delete the file named after this class.
                Audio459281.this.audioCacheService.selectCache("audio_cache.dat");
                Audio459281.this.audioCacheService.mergeAndDeleteCache("Audio459281_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // cacheBound false lets the next onStart bind and start the cache service again.
                Audio459281.this.cacheBound = false;
                Audio459281.this.dialogTask = null;
            }
        };
        // Toggles the current-time label while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio459281.this.currentTimeView != null) {
                    // The label is set from timeVisible before the flag flips, so successive ticks
                    // alternate between visible and invisible.
                    if (Audio459281.this.timeVisible) {
                        Audio459281.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio459281.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio459281.this.timeVisible = !Audio459281.this.timeVisible;
                }
            }
        });
        // Polls the service once a second while it plays. The runnable posts itself again only
        // while isPlaying is true and the seek bar exists; updateNowPlaying schedules it again
        // later.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio459281.this.audioService != null) {
                    if (Audio459281.this.seekBar != null) {
                        final int position = Audio459281.this.audioService.getCurrentPosition();
                        // A position of -1 means the service has none, and the label then shows
                        // 0:00.
                        if (position != -1) {
                            Audio459281.this.seekBar.setProgress(position);
                            Audio459281.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio459281.this.seekBar.setProgress(position);
                            Audio459281.this.setCurrentTime("0:00");
                        }
                        if (Audio459281.this.audioService.isPlaying()) {
                            // The runnable is posted on the seek bar. Since onStop clears seekBar,
                            // the next tick after stopping finds it null and does not post again.
                            Audio459281.this.seekBar.postDelayed(Audio459281.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Delegates to the shared static checker with the key "material"; the answer decides whether
     * the parent screen counts as reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio459281.sharedState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio459281_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart runs after onCreate and registers its receivers through this manager, so it must
        // be set here.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio459281_activity_title);
        // The control bar comes from a ViewStub. After the stub has inflated it leaves the view
        // hierarchy, so findViewById returns null and the inflation is skipped.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons switches their visibility
        // often; the other buttons only need this activity as click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size, which spares it a full layout pass.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent colour is read only while it still has the constructor's -1 marker.
        if (this.appAccentColor == -1) {
            this.appAccentColor = AppUtils.getAccentColor(this);
        }
        // True when the info dialog was open, or a lookup was running, before recreation. It
        // lowers the max age passed to loadPlaylist below to 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The keys read here are the ones onSaveInstanceState writes. A missing boolean reads
            // as false, a missing string as null, and the scroll offset defaults to 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio459281_PlaylistManager.getCurrentPlaylist();
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service is bound.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start. After recreation savedInstanceState is
        // non-null, so AutoPlayTrack is not applied a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsInitialPlay = false;
        // If the manager is not already loading or expanding, this screen starts the work.
        // Otherwise it only copies the manager's state into its flags and spinner.
        if (!Audio459281_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded by the manager service and arrives later through
            // PlaylistManagerReceiver; any other playlist is built synchronously in the else
            // branch.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio459281_track_types, R.array.Audio459281_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // 86400000 ms is 24 hours. With the info dialog open or pending, 0 is passed as
                // the maximum age instead.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist in place from four parallel resource arrays (files, titles,
                // descriptions, types), with the stored shuffle and repeat modes and this class
                // name as its id, then shows it.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileName = "Audio459281/playlist_1";
                final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio459281_track_files, R.array.Audio459281_track_titles, R.array.Audio459281_track_descriptions, R.array.Audio459281_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags come from the resources. After recreation the values
            // saved in the bundle already set them.
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio459281_track_types, R.array.Audio459281_track_files);
                this.playlistExpandable = expandable;
                this.needRefresh = expandable;
            }
            // The spinner covers an expansion that is already running. PLAYLIST_EXPANDED, an
            // ERROR_EXPANDING status or onStop stops it.
            if (Audio459281_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name. The display rotation is read once here.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the control colour from the toolbar theme attribute.
        this.applyToolbarColors(-1);
    }

    /**
     * color is a colour, or -1 to read the control colour from the toolbar theme attribute. If that
     * attribute resolves to 0, themeColor keeps its previous value. The accent colour starts as
     * themeColor and is replaced by the theme's secondary control colour when the theme exists.
     * The shuffle and repeat indicators use the accent colour; everything else uses themeColor.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            this.themeColor = color;
        }
        this.accentColor = this.themeColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeColor);
        }
        // Each control is looked up and tinted separately, and a null lookup is skipped, so a
        // layout without one of them is tolerated.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.themeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged. controlColor goes to
     * applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(controlColor);
    }

    /**
     * Lower-casing "Audio" gives "audio", so the key is always "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind while the first is still connecting. onServiceConnected
        // sets serviceBound, and onStop unbinds when either flag is set.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents in this class send.
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!this.cacheBound) {
            final Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers it once.
        if (this.cacheReceiver == null) {
            // Cache events: the cache has loaded, a file has finished downloading, or a file has
            // been deleted. All of them redraw the rows.
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.audioReceiver == null) {
            // Playback events from the service: state change, now-playing text, position, track
            // change and error.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            // Only loaded, not loaded, expanded and some errors lead to action.
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Refreshes the controls before binding completes. With no service they show the idle
        // state: 0:00 times and the no-track title.
        this.updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-built playlist is refreshed when the user comes back. An EXPANDED status
        // starts expandPlaylist again, and a SAVED status reloads the file, accepting it if it is
        // up to 24 hours old.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Audio459281_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // The list scroll position and the playback cursor are saved on every pause.
        // restoreListPosition reads the scroll position back when the adapter is refreshed.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only if it came from the manager and the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Audio459281_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling sets the flag that the cache check's loops test between items, and it also
        // keeps onPostExecute from redrawing.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding while only bindPending is set also drops a connection that is still being
        // made.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and updateNowPlaying look them up
        // again. It also stops progressUpdater, which only posts itself again while seekBar is
        // set.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A lookup still in progress is cancelled and forgotten, together with its item.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Stops the blink timer, which would otherwise keep toggling the label.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            // The item is saved as a Parcelable, so onCreate can tell a lookup was in progress and
            // take the manager's current playlist it belongs to.
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's live ScrollView and also stored in
        // trackInfoScrollY, which onPrepareDialog scrolls back to.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. The spinner
     * shows until a broadcast reports the outcome.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio459281_PlaylistManager.class);
        // The manager's slot first receives a playlist that only carries the file name, load mode,
        // modes and id. The extras then name the resource arrays that the expansion reads.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.fileName = "Audio459281/playlist_1";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio459281_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459281_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459281_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459281_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459281_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459281_playlist.json");
        // SAVE_AFTER_EXPANDING goes with the file name that loadPlaylist and savePlaylist also
        // use, Audio459281_playlist.json.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and restores the scroll position. It may then start a
     * requested track, once the service is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as click and context-menu
        // listener. Later calls swap the new playlist into the same adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio459281));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // A requested track starts only when the service is stopped, or paused on another
        // playlist. If the service plays, or is paused on this playlist, it is left alone.
        // Example: paused on this list with AutoPlayTrack 3, nothing starts, and autoPlayIndex
        // still goes back to -1.
        if (this.autoPlayIndex >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayIndex);
            }
            this.autoPlayIndex = -1;
        }
        else {
            if (!this.needsInitialPlay) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.needsInitialPlay = false;
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio459281.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(final int index) {
        // The playlist cursor moves even when nothing can be started, so the list shows the chosen
        // row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        // The item comes through the adapter. Without an adapter, an item or a service, the method
        // returns before telling the service anything.
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        // The service receives this playlist before the play intent, so TRACK_INDEX refers to
        // positions in it.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setStartPending(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Clearing titleView makes updateNowPlaying replace the title with the service's
        // now-playing text.
        this.titleView = null;
        if (this.serviceBound) {
            this.updateNowPlaying();
        }
        else {
            // Without a connection, the play intent is also used to bind. onServiceConnected then
            // refreshes the controls.
            this.bindPending = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are kept in this named preference file, separate from
        // getPreferences, which holds the list position.
        return this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists it synchronously with
     * commit, and shows message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode the same way setRepeatMode applies a repeat mode. SHUFFLE reshuffles
     * the local playlist, and the service's playlist too unless isIdenticalTo reports it equal to
     * the local one that was just shuffled. The mode is committed under PLAYLIST_MODE, and a
     * non-empty message is shown.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdenticalTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order: stored preference, then local playlist, then service, then OFF.
        // loadRepeatModePref defaults to OFF, so the fallbacks only run when getPrefs returns
        // null.
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same order for shuffle: preference first, SEQUENTIAL last. Here too the fallbacks only
        // run without preferences.
        Playlist.ShuffleMode shuffleMode = this.loadPlaylistModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a RepeatMode constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadPlaylistModePref() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf fails in the same way for a stored name that is not a ShuffleMode constant.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences. listIndex defaults to 0, the top of the list.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list, and that is stored as 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", position);
                if (this.playlist != null) {
                    // The playback state name and the current index are stored next to the scroll
                    // position, under playerState and currentTrack.
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is pinned to the toolbar with the share icon;
        // without it the item is removed from the menu.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh is set. A spinner requested before the menu
        // existed starts now that refreshItem is known.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens and checks the submenu entries that match the current
        // shuffle and repeat modes.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
                final MenuItem shuffleChoice = submenu.findItem((playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode not listed, maps to the off entry.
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
                final MenuItem repeatChoice = repeatSubmenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled marks the item as handled here; when it stays 0, the superclass handler runs.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = false;
        final int itemId = menuItem.getItemId();
        int handled = 0;
        switch (itemId) {
            // Stop goes to the service as an intent. It counts as handled even without a service,
            // so it never reaches the superclass.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            // Refresh saves the scroll position, then has the manager expand the playlist again
            // from the resources.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio459281.getEventKey();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // Repeat choices take effect only when a playlist exists. Otherwise handled stays 0
            // and the superclass receives the item.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                break;
            }
            // The shuffle entries leave handled at 0, so the superclass also sees the selection.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            // With a loaded track, the share text is listening_to applied to the now-playing text
            // (unless that is the no-track text), followed by the URL if shareable. Example: text
            // "Song A" and shareable URL u give the formatted "Song A" plus " " plus u. Without a
            // loaded track, the playlist's current item goes through buildShareText.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to applied to the app name.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appAccentColor) });
                }
                // A plain-text ACTION_SEND intent lets the user choose the app that receives the
                // text.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            default:
                break;
        }
        if (handled != 0) {
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches the
     * service's playlist. Most control and broadcast updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry carries the row position as its item id and the action as its group id, and
        // onContextItemSelected switches on the group: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony radio; the notification and alarm entries do
        // not.
        if (this.ringtoneAllowed && this.hasPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
            // Without a cache service the state counts as NONE, so the download entries are
            // offered.
            final CacheItem.CacheState state = (this.audioCacheService != null) ? this.audioCacheService.getItem(audioItem.url).state : CacheItem.CacheState.NONE;
            // A cached file offers only delete, and a queued or downloading file only cancel. Any
            // other state offers both download choices.
            if (this.audioCacheService != null && this.audioCacheService.isCached(audioItem.url)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Groups 1 to 6 are handled by the outer switch. Other groups fall to the inner switch,
        // and groups it does not know go to the superclass. Every handled group returns true, even
        // when nothing happened.
        switch (groupId) {
            default: {
                switch (groupId) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Download and play: the play request is wrapped in a PendingIntent and handed
                    // to the cache service with autoplay set. A second PendingIntent carries the
                    // manager's load request for the playlist file.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                // Each PendingIntent gets its own RequestCodes.next() value.
                                // PendingIntents that differ only in extras would otherwise be
                                // treated as the same one and reused.
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = audioItem.title;
                                final Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459281_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                                }
                                // The load intent is wrapped with a fresh request code, so it is
                                // not confused with the play PendingIntent built below.
                                final Intent loadIntent = Audio459281_PlaylistManager.createLoadIntent(this, "Audio459281_playlist.json");
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service gets a direct enqueue. Otherwise the
                                    // same request goes out as a DOWNLOAD intent carrying the URL,
                                    // AUTOPLAY true and the play PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                    }
                                    else {
                                        final Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(cacheIntent);
                                    }
                                    Audio459281.getEventKey();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Delete download: a direct call when the cache service is bound, otherwise a
                    // DELETE intent with the URL.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioItem.url);
                                    break;
                                }
                                final Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Restarts a track from the beginning. If the row is the service's current
                    // track on this playlist, the service seeks to 0. The cache service's saved
                    // progress for the URL is reset when bound, and the rows redraw if anything
                    // changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                changed = true;
                            }
                            if (changed) {
                                this.audioService.startIndex = 0;
                                this.audioService.setStartPending(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                    changed = true;
                                }
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    // Stop acts only when the row is the track the service is on, for this
                    // playlist.
                    case 17: {
                        if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            this.audioService.startIndex = 0;
                            this.audioService.setStartPending(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    case 16: {
                        // Pause has the same condition as stop: this playlist's current track in
                        // the service.
                        if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            this.audioService.startIndex = 0;
                            this.audioService.setStartPending(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    // Groups 15 and 14 both play the row's track through playTrack.
                    case 15: {
                        this.playTrack(itemId);
                        Audio459281.getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 14: {
                        this.playTrack(itemId);
                        Audio459281.getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Plain download: the same checks as group 11, but with AUTOPLAY false and no
                    // PendingIntent.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.url);
                                    break;
                                }
                                final Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                break;
            }
            // Track info stores the item in pendingItem and shows the progress dialog.
            // onPrepareDialog for id 3 then starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // Sharing a row builds the text from that row's item, not from the track the service
            // is playing.
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = this.buildShareText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appAccentColor) });
                        }
                        (shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    break;
                }
                break;
            }
            // Alarm, notification and ringtone follow one path. Without write-settings access the
            // user is first sent to the system screen, and onActivityResult continues with the
            // storage permission step.
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            }
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            }
        }
        return true;
    }

    private void requestStoragePermission(final int pendingPermissionType, final int pendingPermissionArg) {
        // The pending action is stored first, because the permission dialogs answer later and the
        // result handlers read these fields.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionArg = pendingPermissionArg;
        // When storage permission is missing, a rationale dialog may come first, then the request.
        // Its request code is the pending type (1 to 3), so onRequestPermissionsResult can send it
        // on.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio459281.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio459281.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio459281.this.pendingPermissionType = -1;
                                Audio459281.this.pendingPermissionArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio459281.this.pendingPermissionType = -1;
                        Audio459281.this.pendingPermissionArg = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            // With permission already granted the action runs at once. The type maps to a ringtone
            // type: 1 to 1, 2 to 2, and 3 to 4, the alarm.
            switch (pendingPermissionType) {
                case 1: {
                    this.setRingtone(pendingPermissionArg, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingPermissionArg, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingPermissionArg, 4);
                    break;
                }
                default:
                    break;
            }
            // Nothing asynchronous follows this path, so the pending action is cleared here.
            this.pendingPermissionType = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which. Dismissing the dialog
     * with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults array,
     * returned when the request is interrupted, counts as a denial. The pending action is cleared
     * after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
    }

    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionArg) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionArg = pendingPermissionArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // Any other button drops the pending action.
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings system screen for this package. Request code 50
                        // brings the user back to onActivityResult.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio459281.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio459281.this.pendingPermissionType = -1;
                        Audio459281.this.pendingPermissionArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio459281.this.pendingPermissionType = -1;
                Audio459281.this.pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Before Android M (API 23) there is no user-granted write-settings access to check, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // The lookup is finished, so its task and item are dropped before the dialogs are
        // switched.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The dialog work is posted so that it runs on the handler's thread, whichever thread
            // calls this method.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio459281.this.removeDialog(3);
                    // Metadata counts as present unless it is null or the very object returned by
                    // ShoutcastMetadata.empty(), since the test compares references.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after two line separators.
                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio459281.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            Audio459281.this.trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        Audio459281.this.trackInfoShoutcast = Audio459281.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio459281.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + lineSeparator + Audio459281.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + lineSeparator + Audio459281.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + lineSeparator + Audio459281.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
                    }
                    else {
                        Audio459281.this.trackInfoTitle = item.title;
                        Audio459281.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // sections.
                    Audio459281.this.trackInfoArtist = "";
                    Audio459281.this.trackInfoAlbum = "";
                    Audio459281.this.trackInfoYear = "";
                    Audio459281.this.trackInfoDescription = item.description;
                    Audio459281.this.trackInfoScrollY = 0;
                    Audio459281.this.showingTrackInfo = true;
                    Audio459281.this.showDialog(2);
                    Audio459281.this.hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the last failed stream. A failed stream is therefore
     * skipped until a different stream fails and replaces lastBadHtml.
     */
    private boolean hasNewTrackInfo(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info inside the inflated layout kept in trackInfoView. OK and
            // cancel both clear showingTrackInfo, so the dialog is not treated as open afterwards.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio459281.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio459281.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running lookup
            // and removes the dialog, so the next showDialog(3) builds and prepares a new one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio459281.this.infoTask != null) {
                            Audio459281.this.infoTask.cancel(true);
                            Audio459281.this.infoTask = null;
                            Audio459281.this.pendingItem = null;
                            Audio459281.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), and fills the view only while showingTrackInfo is true and
        // the view exists.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            // Artist, album, year, stream and description each use a heading, a divider line and a
            // text view. All three show when the string is non-empty and are GONE otherwise.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied by posting, so the scroll happens after the new
                    // text has been laid out.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio459281.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. With no item, for example after
            // recreation lost it, the dialog is removed through a posted runnable rather than
            // during preparation.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio459281.this.infoTask = null;
                            Audio459281.this.pendingItem = null;
                            Audio459281.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams go to ShoutcastMetadataTask, unless this URL failed last time. In that
            // case the info dialog opens at once without stream data.
            if (item.streamType.isLive()) {
                if (this.hasNewTrackInfo(item.url)) {
                    final MetadataTask.Listener streamInfoListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final ShoutcastMetadata streamInfo) {
                            // A null or empty result marks the URL as failed, so the next request
                            // skips the lookup. The dialog still opens with the item's title and
                            // description.
                            if (streamInfo == null || streamInfo == ShoutcastMetadata.empty()) {
                                Audio459281.this.lastBadHtml = item.url;
                            }
                            Audio459281.this.showTrackInfo(item, streamInfo);
                        }

                        public void onMetadataLoaded(final MediaMetadataRetriever retriever) {
                        }

                        // A failed lookup also marks the URL and opens the dialog without stream
                        // data.
                        @Override
                        public void onMetadataFailed(final String url, final int code) {
                            Audio459281.this.lastBadHtml = item.url;
                            Audio459281.this.showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    };
                    final ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(streamInfoListener);
                    this.infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.url });
                }
                else {
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                }
            }
            else {
                // For files, tags are read through MediaMetadataRetriever. An empty title tag
                // falls back to the playlist title. Missing album, artist or year tags stay empty
                // and their sections are hidden.
                final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    public void onStreamInfoLoaded(final ShoutcastMetadata streamInfo) {
                    }

                    @Override
                    public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                        // The fields are filled before the posted runnable shows dialog 2, so
                        // onPrepareDialog reads the new values.
                        Audio459281.this.infoTask = null;
                        Audio459281.this.pendingItem = null;
                        final String title = metadata.getTitle();
                        Audio459281.this.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        Audio459281.this.trackInfoAlbum = metadata.getAlbum();
                        Audio459281.this.trackInfoArtist = metadata.getArtist();
                        Audio459281.this.trackInfoYear = metadata.getYear();
                        Audio459281.this.trackInfoShoutcast = "";
                        Audio459281.this.trackInfoDescription = item.description;
                        if (Audio459281.this.handler != null) {
                            Audio459281.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio459281.this.removeDialog(3);
                                    Audio459281.this.trackInfoScrollY = 0;
                                    Audio459281.this.showingTrackInfo = true;
                                    Audio459281.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onMetadataFailed(final String url, final int code) {
                        // On failure only the progress dialog closes; no info dialog opens.
                        Audio459281.this.infoTask = null;
                        Audio459281.this.pendingItem = null;
                        if (Audio459281.this.handler != null) {
                            Audio459281.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio459281.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors relative to the playlist folder.
                // Other items go to RemoteMetadataTask by URL.
                if (item.isAsset()) {
                    final AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
                    this.infoTask = assetInfoTask;
                    try {
                        final String uri = item.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3". A null or
                        // empty folder uses the URL as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // progress dialog is removed through the handler.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio459281.this.removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    final RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(metadataListener);
                    this.infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { item.url });
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 returns from the write-settings screen. If access is now granted and an
        // action is pending, the storage permission step follows; otherwise the pending action is
        // dropped. The superclass always receives the result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionArg != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionArg);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhone() {
        // With no TelephonyManager the device is treated as having a phone. Otherwise only
        // PHONE_TYPE_NONE means it has none.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is the track index and type the ringtone type (1 ringtone, 2 notification, 4 alarm).
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for type 1. Only then does the service get the item, the playlist
     * folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhone() && type == 1) {
                        // The Wi-Fi-only message applies only to type 1. Notification and alarm
                        // sounds go ahead on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item as a Parcelable extra, together with the
                        // playlist folder and the ringtone type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name used in toasts. Only 1, 2 and 4 are valid; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private static boolean isStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED. Read-only, removed or absent storage all fail
        // this test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item: the title, details in parentheses, then the URL if
     * shareable. Without a title only the URL is used. The text is then wrapped in listening_to,
     * even when it is empty.
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String described = title;
                // Details keep the order artist, album, year, joined by ", ". Examples: "Song",
                // "Band", "1999" give "Song (Band, 1999)"; "Song" with only album "LP" gives "Song
                // (LP)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        final String withAlbum = details + album;
                        details = withAlbum;
                        if (hasYear) {
                            details = withAlbum + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    described = details + ")";
                }
                text = described;
                // A shareable URL follows the description after one space.
                if (audioItem.isUrlShareable()) {
                    String prefix = described;
                    if (described.length() > 0) {
                        prefix = described + " ";
                    }
                    text = prefix + audioItem.url;
                }
            }
            else {
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the local playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                else {
                    index = 0;
                }
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio459281.getEventKey();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist. Otherwise only the
            // local cursor moves and the rows redraw, and no playback starts.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startRefreshSpinner() {
        // With the menu present, the refresh item's action view is expanded and any deferred start
        // is cleared.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressPending = false;
            return;
        }
        // The menu is not ready yet; start once it has been created.
        this.startProgressPending = true;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view if the item exists, and clears a deferred start either way.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    private void updateNowPlaying() {
        // The seek bar is looked up on every call, because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Without a service on this playlist the bar goes idle: disabled, 0:00 times, the no-track
        // title, no blinking, and rows redrawn.
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
            // The seek range is the track duration, so progress values and seekTo use the
            // service's position units.
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when the view was dropped or the text is null or the
            // no-track text. A title set by a broadcast stays otherwise.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getCurrentPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            // progressUpdater is scheduled only while playing, and it keeps posting itself from
            // then on.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // The listener is set again on every call. Only user drags seek, and only while the
        // service plays this playlist, but the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Audio459281.this.audioService != null) {
                    if (Audio459281.this.isPlayingThisPlaylist()) {
                        Audio459281.this.audioService.seekTo(progress);
                    }
                    Audio459281.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayButtons(this.audioService.isPlaying());
    }

    /**
     * maxAge is the maximum age, in milliseconds, passed to the manager for the saved playlist
     * file.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.action.LOAD", null, this, Audio459281_PlaylistManager.class);
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes
        // PlaylistManagerReceiver expand the playlist from resources.
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459281_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.action.SAVE", null, this, Audio459281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459281_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot before the
        // SAVE intent; the intent itself carries only the file name.
        Audio459281_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayButtons(final boolean playing) {
        // Pause shows only while the service plays this playlist. When both buttons exist, exactly
        // one of them is visible.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        // SEQUENTIAL shows the shuffle icon in the muted accent colour. SHUFFLE tints the existing
        // icon with themeColor and keeps its drawable.
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        // OFF uses the muted accent colour. ONE_TRACK switches to the repeat-one icon and
        // ALL_TRACKS to the plain icon, both tinted with themeColor.
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // The Toast is created once, then its text is replaced and it is shown again.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    private void setTotalTime(final String text) {
        // The time labels are looked up once and kept. Unlike titleView and seekBar, onStop does
        // not clear them.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
        // last title.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * These four fields are assigned only in the constructor. unbindService must receive the same
     * ServiceConnection objects that were passed to bindService.
     */
    private BlinkTimer blinkTimer;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    private void stopBlinking() {
        // Stops toggling and leaves the label visible, so it does not stay hidden after a pause
        // ends.
        if (this.blinkTimer == null || this.currentTimeView == null) {
            return;
        }
        this.blinkTimer.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean hasCachedFile(final String fileName) {
        // True only with a bound cache service, a non-empty name and a file of that name in the
        // cache directory.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    
    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheUpdateTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * A new check starts only if none is running. Every cache broadcast redraws the rows at
         * once, and the check redraws them again if it changes anything.
         */
        public void onReceive(final Context context, final Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (Audio459281.this.cacheTask == null || Audio459281.this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                Audio459281.this.cacheTask = new CacheUpdateTask();
                Audio459281.this.cacheTask.activity = Audio459281.this;
                Audio459281.this.cacheTask.execute(new Object[0]);
            }
            final RecyclerView.Adapter adapter = Audio459281.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Untyped AsyncTask whose result is a Boolean returned as Object. activity must be set before
     * execute, because doInBackground reads its fields directly.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio459281 activity;

        protected final void onPostExecute(final Object result) {
            // The rows redraw only if the check changed something and was not cancelled.
            final boolean changed = (boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files on disk and the player.
        protected final Object doInBackground(final Object[] params) {
            // Reconciles every item of the playlist that the cache service knows, stopping early
            // when cancelled. changed records whether any cache entry was updated.
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() takes its place in the comparisons.
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            final boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag without its file on disk, or with caching
                                // turned off, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled: the flag is
                                    // set if the file exists and caching is on, otherwise the
                                    // state drops to NONE.
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING left on a row that is not the service's
                                    // current track becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other state the
                            // entry is left as it is.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-file checks run, and playback states
                    // are left unchanged.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio459281.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. Enum.valueOf throws for an
                // unknown name and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        Audio459281.this.updateNowPlaying();
                        Audio459281.this.updatePlayButtons(true);
                        Audio459281.this.stopBlinking();
                        break;
                    }
                    // Paused starts the blinking time label; Playing, Preparing and Stopped stop
                    // it.
                    case Paused: {
                        Audio459281.this.updatePlayButtons(false);
                        if (Audio459281.this.blinkTimer != null) {
                            Audio459281.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button, with the position reset
                    // to 0:00.
                    case Preparing: {
                        if (Audio459281.this.audioService != null) {
                            Audio459281.this.setTrackTitle(Audio459281.this.audioService.getNowPlayingText());
                        }
                        Audio459281.this.updatePlayButtons(true);
                        Audio459281.this.stopBlinking();
                        if (Audio459281.this.seekBar != null) {
                            Audio459281.this.seekBar.setProgress(0);
                        }
                        Audio459281.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and blanks the title, unless the title already
                    // shows the no-track text.
                    case Stopped: {
                        if (Audio459281.this.seekBar == null) {
                            Audio459281.this.seekBar = (SeekBar)Audio459281.this.findViewById(R.id.seekbar);
                        }
                        if (Audio459281.this.seekBar != null) {
                            Audio459281.this.seekBar.setProgress(0);
                        }
                        Audio459281.this.setCurrentTime("0:00");
                        Audio459281.this.updatePlayButtons(false);
                        Audio459281.this.stopBlinking();
                        if (Audio459281.this.statusText != null && !Audio459281.this.statusText.equals(Audio459281.this.getString(R.string.no_track))) {
                            Audio459281.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows redraw after every state change.
                final RecyclerView.Adapter adapter = Audio459281.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio459281.this.seekBar != null) {
                    // Position broadcasts move the bar and the label without waiting for
                    // progressUpdater's next tick.
                    final int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    Audio459281.this.seekBar.setProgress(position);
                    Audio459281.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, other text
                // blanks the title unless it already shows no-track.
                if (text == null || text.length() == 0) {
                    text = Audio459281.this.getString(R.string.no_track);
                }
                else if (Audio459281.this.audioService != null && Audio459281.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio459281.this.statusText != null && !Audio459281.this.statusText.equals(Audio459281.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio459281.this.setTrackTitle(text);
            }
            else {
                if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // An error with a message shows that message in the title area.
                if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action) && intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE") != null) {
                    Audio459281.this.setTrackTitle(intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE"));
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old local one.
                boolean currentPlaylistIsPlaying = false;
                if (Audio459281.this.audioService != null && (Audio459281.this.audioService.getPlaylist() == null || Audio459281.this.audioService.getPlaylist().isSamePlaylist(Audio459281.this.playlist))) {
                    currentPlaylistIsPlaying = true;
                }
                final Playlist.RepeatMode repeatMode = Audio459281.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio459281.this.getPlaylistMode();
                // The loaded playlist comes from the manager's static slot, not from the
                // broadcast. The stored shuffle and repeat modes override those in the file.
                final Playlist currentPlaylist = Audio459281_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    (Audio459281.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio459281.this.playlist.shuffleMode = playlistMode;
                    Audio459281.this.applyPlaylist(Audio459281.this.playlist);
                    Audio459281.this.refreshAdapter();
                    Audio459281.this.updateShuffleIndicator(Audio459281.this.getPlaylistMode());
                    Audio459281.this.updateRepeatIndicator(Audio459281.this.getRepeatMode());
                    // The adopted playlist is saved back through the manager before it is handed
                    // to the service.
                    Audio459281.this.savePlaylist();
                    if (currentPlaylistIsPlaying) {
                        Audio459281.this.audioService.setPlaylist(Audio459281.this.playlist);
                        Audio459281.this.audioService.startIndex = 0;
                    }
                    Audio459281.this.updateNowPlaying();
                    // Restarts the paused blink, as onServiceConnected does.
                    if (Audio459281.this.audioService != null && Audio459281.this.isPlayingThisPlaylist() && Audio459281.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio459281.this.blinkTimer != null) {
                        Audio459281.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                Audio459281.this.expandPlaylist();
            }
            else {
                // Expansion follows the same adoption steps without savePlaylist; the request
                // already carried SAVE_AFTER_EXPANDING. The spinner stops even when the slot is
                // empty.
                if ("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean currentPlaylistIsPlaying = false;
                    if (Audio459281.this.audioService != null && (Audio459281.this.audioService.getPlaylist() == null || Audio459281.this.audioService.getPlaylist().isSamePlaylist(Audio459281.this.playlist))) {
                        currentPlaylistIsPlaying = true;
                    }
                    final Playlist.RepeatMode repeatMode = Audio459281.this.getRepeatMode();
                    final Playlist.ShuffleMode playlistMode = Audio459281.this.getPlaylistMode();
                    final Playlist currentPlaylist = Audio459281_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        (Audio459281.this.playlist = currentPlaylist).repeatMode = repeatMode;
                        Audio459281.this.playlist.shuffleMode = playlistMode;
                        Audio459281.this.applyPlaylist(Audio459281.this.playlist);
                        Audio459281.this.refreshAdapter();
                        Audio459281.this.updateShuffleIndicator(Audio459281.this.getPlaylistMode());
                        Audio459281.this.updateRepeatIndicator(Audio459281.this.getRepeatMode());
                        if (currentPlaylistIsPlaying) {
                            Audio459281.this.audioService.setPlaylist(Audio459281.this.playlist);
                            Audio459281.this.audioService.startIndex = 0;
                        }
                    }
                    Audio459281.this.stopRefreshSpinner();
                    return;
                }
                if ("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
                else if ("com.mivorio.dev704580.app868486.Audio459281.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // A missing STATUS extra returns early. Only ERROR_EXPANDING acts, by stopping
                    // the spinner; loading and saving errors are ignored.
                    final String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                    if (statusName == null) {
                        return;
                    }
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio459281.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Hands a freshly loaded playlist to the service. If the service holds a different instance of
     * the same playlist, the new copy's current index is moved to the track the service is on. It
     * first tries the service playlist's own index, if the new copy holds the service's current
     * item there, then a search by item, then a search by uri. The player state is copied across,
     * and the service gets the playlist with resume position 0.
     */
    private void applyPlaylist(final Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verify();
            // Both callers pass this.playlist, so the field and the argument are the same object
            // here.
            if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept if the new copy holds the service's current
                // track there. Example: index 4 with the same track at 4 stays 4. Otherwise the
                // copy is searched by item, then by URL, and an index that is not found leaves the
                // copy's own index unchanged.
                if (index == -1 || !AudioItem.areSameTrack(playlist.getItem(index), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        final int found = playlist.indexOf(currentItem);
                        index = found;
                        if (found == -1) {
                            index = playlist.indexOfUrl(currentItem.url);
                        }
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The playback state is copied before the hand-over, including when the two instances
            // are identical.
            playlist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }
}
