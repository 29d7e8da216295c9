/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView, hands the list to a
 * bound AudioService for playback, and keeps the controls, seek bar and time labels in step with
 * that service. The list is either built in place from resource arrays or obtained from
 * Audio461348_PlaylistManager, which loads, expands or saves it in the background and returns the
 * result through its static current playlist plus a local broadcast. onStart binds the player and
 * cache services and registers four local-broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so broadcasts reach the screen only between those two calls. Once a service is
 * bound, isCurrentPlaylistPlaying decides whether controls and broadcasts apply, and row context
 * menus add track info, setting a sound after permission prompts, sharing and cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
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

/**
 * Implements View.OnClickListener for its own control buttons and the two PlaylistAdapter listener
 * interfaces, so row taps arrive in onItemClick and row context menus in onCreateItemContextMenu.
 */
public class Audio461348
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last primary colour from onToolbarSwatchReady other than -1, and is used as the
     * background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText", and refreshPlayerState and the service receiver compare it with
     * the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Set by playerConnection from the binder and cleared in onDestroy. It stays set after
     * onServiceDisconnected, so playTrack checks serviceBound rather than this field before
     * rebinding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onServiceDisconnected or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. The download and delete actions call it directly when
     * set and otherwise send an AudioCacheService intent carrying the same request, so they work
     * before the bind completes.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one PlaybackCacheTask runs at a time: AudioCacheServiceReceiver starts a new one
     * only when this is null or finished, and onStop cancels and clears it.
     */
    private PlaybackCacheTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured on save and applied by a posted
     * scrollTo after the description is set; each fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text the info dialog shows. onPrepareDialog hides
     * the artist, album, year, shoutcast and description sections whose text is null or empty, and
     * shows a placeholder string when the title is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog(3) reads it, and the completion paths clear it; it is saved under
     * "GettingTrackInfo" so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, held so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last non-live track whose metadata came back as the empty marker. isNewTrack
     * compares against it, so a live stream with that same uri is shown without a fetch. It is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from Audio461348_PlaylistManager rather than being built in
     * onCreate; only then does onRestart reload or expand it and onStop save it.
     */
    private boolean playlistExpandable;
    private boolean playlistLoadPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it or has not run yet;
     * startRefreshAnimation falls back to a flag while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; it is set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is filled until its OK button or cancel.
     * onPrepareDialog fills nothing while it is false, and it is saved so a recreated screen knows
     * the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected finds the service holding the same
     * list, it is the object the service's getPlaylist returned.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index kept while a permission
     * prompt or the write-settings screen is open; both go back to -1 when the request ends or is
     * refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * activeColor keeps this start value only when applyThemeColors finds no toolbar theme
     * attribute, and inactiveColor is then set equal to it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true while the player connection is live, and serviceBinding is true from a
     * bindService request until onStop; together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these four flags gates one context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Makes onCreateOptionsMenu show the share item as an always-visible action; when false the
     * item is removed.
     */
    private boolean shareAsAction = true;
    /**
     * Phase of the time blink: the blinker's next tick shows the current time if this is true and
     * hides it if false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables the metadata callbacks post
     * through it run there and may touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the list and the service are both ready, taken from the "AutoPlayTrack"
     * extra on first creation. onServiceConnected or updateList, whichever runs with both in
     * place, consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Callbacks for the AudioService bind. On connect it takes the service, redraws the controls
     * and reconciles the two lists before any pending play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is this app's ServiceBinder, and serviceReference.get() yields the
            // service object, which may be null, so the steps below check it.
            Audio461348.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio461348.this.serviceBound = true;
            Audio461348.this.refreshPlayerState();
            // A blink started while no service was known, as by onStart's refreshPlayerState, is
            // stopped so a paused track of this list shows a steady time.
            if (Audio461348.this.audioService != null && Audio461348.this.isCurrentPlaylistPlaying() && Audio461348.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio461348.this.stopTimeBlink();
            }
            // Reconciles the lists. When the service holds a non-empty list equal to ours by
            // isSamePlaylist, this screen adopts the service's object and points the adapter at
            // it, so the service's current index shows. When the service has no list or an empty
            // one, ours is handed over. A non-empty list that is not the same stays with the
            // service untouched.
            if (Audio461348.this.playlist != null && Audio461348.this.audioService != null) {
                final Playlist servicePlaylist = Audio461348.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio461348.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio461348.this.playlist = servicePlaylist;
                        // The same pair of resets playTrack performs after handing the service a
                        // list.
                        Audio461348.this.audioService.startIndex = 0;
                        Audio461348.this.audioService.setStartPending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio461348.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio461348.this.audioService.setPlaylist(Audio461348.this.playlist);
                    Audio461348.this.audioService.startIndex = 0;
                    Audio461348.this.audioService.setStartPending(false);
                }
                // A requested auto-play wins over a pending load, and both markers are cleared so
                // the start happens once.
                if (Audio461348.this.autoPlayTrackIndex >= 0) {
                    Audio461348.this.playTrack(Audio461348.this.autoPlayTrackIndex);
                    Audio461348.this.autoPlayTrackIndex = -1;
                    Audio461348.this.playlistLoadPending = false;
                }
                else if (Audio461348.this.playlistLoadPending) {
                    Audio461348.this.playTrack(0);
                    Audio461348.this.playlistLoadPending = false;
                }
            }
            // Runs on every connect, including when the lists differ, so the shuffle and repeat
            // icons match the modes.
            Audio461348.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and playTrack
            // rebinds when it sees the flag false.
            Audio461348.this.serviceBound = false;
        }
    };
    /**
     * Callbacks for the AudioCacheService bind; the service object is available to the context
     * menu and PlaybackCacheTask only after connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            Audio461348.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio461348.this.cacheServiceBound = true;
            // Runs on every connect: "audio_cache.dat" is selected first, and then this screen's
            // own cache file name is handed to mergeAndDeleteCache.
            Audio461348.this.cacheService.selectCache("audio_cache.dat");
            Audio461348.this.cacheService.mergeAndDeleteCache("Audio461348_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio461348.this.cacheServiceBound = false;
            Audio461348.this.metadataLoader = null;
        }
    };
    /**
     * Each tick of the BlinkTimer flips the current-time label between visible and hidden. blinkOn
     * starts false, so the first tick hides the label and the second shows it; nothing happens
     * while the label has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio461348.this.timeCurrent != null) {
                if (Audio461348.this.blinkOn) {
                    Audio461348.this.timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    Audio461348.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                Audio461348.this.blinkOn = !Audio461348.this.blinkOn;
            }
        }
    });
    /**
     * Keeps the seek bar and current time moving while playing: each run reads the service
     * position and, while the service reports playing, posts itself again one second later on the
     * seek bar. refreshPlayerState starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio461348.this.audioService != null && Audio461348.this.seekBar != null) {
                final int position = Audio461348.this.audioService.getCurrentPosition();
                // -1 means the service has no position yet, and the label then reads 0:00.
                if (position != -1) {
                    Audio461348.this.seekBar.setProgress(position);
                    Audio461348.this.setCurrentTime(formatTime(position));
                }
                else {
                    Audio461348.this.seekBar.setProgress(position);
                    Audio461348.this.setCurrentTime("0:00");
                }
                // The chain ends on the first run after playback stops; onStop nulls seekBar, so
                // the check above also ends it once the screen stops.
                if (Audio461348.this.audioService.isPlaying()) {
                    Audio461348.this.seekBar.postDelayed(Audio461348.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the shared checker whether a parent screen can be reached, passing this screen and the
     * key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio461348.parentChecker.isReachable(this, "material");
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev704580.app868486.R.array.activity_000_classes);
    }

    /**
     * The same string resource onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev704580.app868486.R.string.Audio461348_activity_title);
    }

    /**
     * audio_main must contain the recycler id, since onCreate uses that view without a null check.
     */
    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev704580.app868486.R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved state, then gets the playlist in one of three ways: leave
     * it to a load or expansion already running in Audio461348_PlaylistManager, start a load for
     * an expandable list, or build it in place from the resource arrays. Binding to the services
     * waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev704580.app868486.R.string.Audio461348_activity_title);
        // The controls layout is swapped into the stub here, so the play, pause, skip and
        // indicator buttons exist only after this inflate.
        final ViewStub controlsStub = (ViewStub)this.findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev704580.app868486.R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks it up as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (this.playButton != null) {
            // Each control button uses this activity as its listener, and onClick tells them apart
            // by view id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(com.mivorio.dev704580.app868486.R.id.recycler);
        // layoutManager is kept in a field because savePlayerState and restoreListPosition read
        // and set the first visible row through it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Becomes true when the saved state carries an unfinished track-info fetch.
        boolean needTrackInfo = false;
        // -1 marks the accent colour as not yet resolved.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // Restores what onSaveInstanceState wrote; the keys must stay the same in both methods.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                needTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio461348_PlaylistManager.getCurrentPlaylist();
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service has connected.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Extras are read only on first creation, so a screen recreated after rotation does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playlistLoadPending = false;
        // A load or expansion already running announces its result through
        // PlaylistManagerReceiver, so no new request is made here.
        if (Audio461348_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On first creation both flags are worked out from the track type and file arrays;
                // after recreation the saved values stay.
                this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461348_track_types, com.mivorio.dev704580.app868486.R.array.Audio461348_track_files));
            }
            // Only an expansion shows the refresh animation; a plain load does not.
            if (Audio461348_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            // No manager work is running, so this screen decides: an expandable list is loaded
            // from the saved file, and any other list is built from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461348_track_types, com.mivorio.dev704580.app868486.R.array.Audio461348_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Any saved playlist is accepted while track info is being shown or fetched.
                long maxAge;
                if (this.showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    // 86,400,000 ms is one day, passed as the MAX_AGE_MILLISECS extra of the load
                    // request.
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Built from four parallel resource arrays of files, titles, descriptions and
                // types, with the saved shuffle and repeat modes. The id is the class name, the
                // same id expandPlaylist gives its list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461348/playlist_43";
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this, com.mivorio.dev704580.app868486.R.array.Audio461348_track_files, com.mivorio.dev704580.app868486.R.array.Audio461348_track_titles, com.mivorio.dev704580.app868486.R.array.Audio461348_track_descriptions, com.mivorio.dev704580.app868486.R.array.Audio461348_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.playlistId = this.getClass().getName();
                this.playlist = withTracks.build();
                // Creates the adapter for the new list and, if a service is already known, may
                // start an auto-play.
                this.updateList();
            }
        }
        // The hardware volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad loads the ad again into the same layout.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no colour yet: the controls take the toolbar theme's colours until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Tints the controls. activeColor is the given colour, or with -1 the control colour of the
     * toolbar theme; inactiveColor is a muted form of it from the same theme, or equal to it when
     * there is no theme. Play, pause, skip buttons and the labels take activeColor, and the
     * shuffle and repeat indicators start with inactiveColor.
     */
    private void applyThemeColors(final int colorPrimary) {
        if (colorPrimary == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = colorPrimary;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme2 = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme2), this.activeColor);
        }
        final ImageView play = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        final TextView current = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        if (current != null) {
            current.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor for the active modes.
        final ImageView shuffle = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        if (total != null) {
            total.setTextColor(this.activeColor);
        }
    }

    /**
     * Called with the toolbar's palette colours. A primary other than -1 becomes the controls bar
     * background, and the on-primary colour re-tints the controls, where -1 falls back to the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int colorOnPrimary) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout controls = (LinearLayout)this.findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(colorOnPrimary);
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services, registers each local-broadcast receiver once, and
     * redraws the controls. onStop undoes the binds and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService between this call and onServiceConnected.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent.
            final Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while their field is null, and onStop unregisters and
        // nulls them, so each is registered once per start.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Playback state, title, position, track and error broadcasts from AudioService.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Results of the manager's load, save and expand requests.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter2.addAction("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter2.addAction("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter2.addAction("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter2.addAction("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter2);
            }
        }
        // Runs before any bind completes, so on a cold start it shows the no-track state and
        // starts the blink; onServiceConnected redraws it.
        this.refreshPlayerState();
    }

    /**
     * Only a manager-backed list is refreshed after the screen was stopped: an EXPANDED status
     * from the manager expands it again, SAVED reloads it with the one-day maximum age, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus playlistStatus = Audio461348_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves the first visible row, playback state and current index on every pause, so
     * restoreListPosition can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlayerState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout));
    }

    /**
     * Saves a manager-backed list unless the manager is still saving or expanding, stops the cache
     * scan, unbinds both services and unregisters the receivers. The views dropped at the end are
     * looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio461348_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A completed or a requested bind is undone here. Both flags are reset so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // With trackTitleView null, setTrackTitle and refreshPlayerState look the view up again;
        // with seekBar null the progress chain stops on its next run.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch, stops the blinker and drops the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The dialog's scroll position is stored only while the info
     * dialog is showing; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is under way, so its absence on restore means no
        // fetch was running.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio461348_PlaylistManager to rebuild the list from the four resource arrays. A list
     * with this screen's file name, modes and class-name id goes to the manager through
     * setCurrentPlaylist before the service starts, the service saves after expanding, and the
     * result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio461348_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461348/playlist_43";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio461348_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461348_track_files);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461348_track_titles);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461348_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461348_track_types);
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461348_playlist.json");
        expandIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop.
        this.startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the recycler, creating the adapter on first use, scrolls to the
     * saved row, then may start playback. An auto-play row, or row 0 when a load is pending, is
     * played only when the service is stopped, or paused while holding another list; a service
     * paused on this same list keeps its pause and the auto-play row is dropped.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev704580.app868486.R.layout.audio_list_row_audio461348));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.playlistLoadPending) {
                    return;
                }
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.playlistLoadPending = false;
        }
    }

    /**
     * Row taps play the tapped row; a negative position is ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index first, then, only when the adapter has an item at that row and a
     * service object exists, hands the list to the service and sends its play action with
     * TRACK_INDEX. Clearing trackTitleView makes the next refreshPlayerState write the new title.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPending(false);
            final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            this.trackTitleView = null;
            // audioService survives onServiceDisconnected, so a lost bind is restored here, and
            // onServiceConnected then redraws the controls in place of the refresh below.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerState();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position is kept apart in getPreferences, the
     * activity's own preferences file.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws its icon and saves it with
     * commit, which writes before returning. A non-empty message is toasted; menu choices pass
     * null, so only the indicator button toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling when the mode
     * is SHUFFLE, then redraws its icon, saves it under PLAYLIST_MODE and toasts a non-empty
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled here only when there is no local list or
            // isIdenticalTo reports a difference. A list shared with the service was already
            // shuffled just above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdenticalTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The saved preference wins. The list, the service and OFF are fallbacks used only when
     * readSavedRepeatMode returns null, which happens only when getAppPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf throws IllegalArgumentException for a
     * name that is not a constant, so only values written by mode.name() belong under this key.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = this.getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, under the same rule as readSavedRepeatMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = this.getAppPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row savePlayerState stored under listIndex, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, together with the local
     * list's playback state name and current index. Nothing is written before layoutManager
     * exists.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu from audio_list_options_menu; share stays as a visible action or is removed,
     * and refresh is kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev704580.app868486.R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem shareItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev704580.app868486.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.refresh);
            // A refresh requested while the menu did not exist starts now that the item is known.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev704580.app868486.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(com.mivorio.dev704580.app868486.R.id.shuffle_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                int mi = com.mivorio.dev704580.app868486.R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = com.mivorio.dev704580.app868486.R.id.shuffle_mode_off;
                }
                final MenuItem check = sub.findItem(mi);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(com.mivorio.dev704580.app868486.R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu sub2 = item2.getSubMenu();
            if (sub2 != null) {
                final Playlist.RepeatMode mode2 = this.getRepeatMode();
                int mi2 = com.mivorio.dev704580.app868486.R.id.repeat_mode_off;
                switch (mode2) {
                    case ONE_TRACK: {
                        mi2 = com.mivorio.dev704580.app868486.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        mi2 = com.mivorio.dev704580.app868486.R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem check2 = sub2.findItem(mi2);
                if (check2 != null) {
                    check2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu items; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev704580.app868486.R.id.goto_current_track: {
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The row position is saved before the expansion replaces the list.
            case com.mivorio.dev704580.app868486.R.id.refresh: {
                this.savePlayerState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices need a local list; without one they fall through to the base class.
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev704580.app868486.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service while it has a track loaded, else from the local
            // current item. A loaded title "Song" with a shareable url "u" gives the listening_to
            // text for "Song" followed by " u". When nothing yields text, the app name is shared
            // instead.
            case com.mivorio.dev704580.app868486.R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                        shareText = this.getString(com.mivorio.dev704580.app868486.R.string.listening_to, trackTitle);
                    }
                    final AudioItem item2 = this.audioService.getCurrentItem();
                    // The url is appended even when no title was added, giving the url alone.
                    if (item2 != null && item2.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.mivorio.dev704580.app868486.R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop goes to the service as a startService intent; nothing happens without a
            // service.
            case com.mivorio.dev704580.app868486.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds the same list as this activity, judged by isSamePlaylist.
     * Controls and broadcasts act only in that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The row index becomes each item's id and the group id names the
     * action onContextItemSelected runs: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share, 11 download and play, 12 download, 13 cancel download, 19 delete download. An invalid
     * row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int id) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(id)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(com.mivorio.dev704580.app868486.R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone-capable device.
        if (this.ringtoneEnabled && this.isPhoneDevice()) {
            menu.add(1, id, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, id, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, id, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, id, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(item.url)) {
                menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, id, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Runs the action picked from a row menu: the group id picks the action and the item id is the
     * row index. Group 6 is handled before the switch, and unknown groups and id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Remembers the row and shows the progress dialog; onPrepareDialog(3) starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem currentItem = this.playlist.getItem(id);
                if (currentItem != null) {
                    this.pendingTrackItem = currentItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Cases 1 to 3 share one flow: with write-settings access the storage check and
            // setting follow at once, otherwise the settings screen is offered and
            // onActivityResult resumes with the kept type and row.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, id);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, id);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, id);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }
            // Shares one row's text through ACTION_SEND, or toasts when there is no list or no
            // item at that row.
            case 4: {
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getItem(id);
                        if (currentItem != null) {
                            String shareText = this.buildShareText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(com.mivorio.dev704580.app868486.R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            }
            // Download and play: builds the PLAY intent AudioService gets for this row, with
            // index, player type 0, list id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved list, then wraps it in a PendingIntent handed
            // over with the download request.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem currentItem = this.playlist.getItem(id);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // an existing one, which keeps its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = currentItem.title;
                        final Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461348_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio461348_PlaylistManager.createLoadIntent(this, "Audio461348_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(currentItem.url, false, true, pendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, by direct call or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem currentItem = this.playlist.getItem(id);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(currentItem.url);
                        }
                        else {
                            final Intent downloadIntent2 = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                            downloadIntent2.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            this.startService(downloadIntent2);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem currentItem = this.playlist.getItem(id);
                    if (currentItem != null) {
                        this.cacheService.cancelDownload(currentItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
                this.playTrack(id);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(id);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop, groups 16 and 17, act only when the row is the service's current
            // track in the same list.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Resets a row's playback progress: the current track of the service's list is also
            // sought to 0, while any other row only has its stored progress cleared, which needs
            // the cache service. Rows are redrawn when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean doReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPending(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(id), 0);
                        }
                        doReset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(id), 0);
                        doReset = true;
                    }
                    if (doReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes a downloaded file, by direct call or a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem currentItem = this.playlist.getItem(id);
                    if (currentItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(currentItem.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Step after write-settings access: storage write permission is checked next. Without it the
     * type and row are kept, an explanation dialog may come first, and the request code is the
     * sound type so onRequestPermissionsResult can finish. With it the type maps to a
     * RingtoneManager constant, setAsSound runs and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int soundType, final int id) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = id;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(com.mivorio.dev704580.app868486.R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Any answer other than positive clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio461348.this.pendingPermissionType = -1;
                                Audio461348.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The kept type doubles as request code, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio461348.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio461348.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio461348.this.pendingPermissionType = -1;
                                Audio461348.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio461348.this.pendingPermissionType = -1;
                        Audio461348.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            return;
        }
        switch (soundType) {
            case 1: {
                this.setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // soundType 3 maps to TYPE_ALARM.
                this.setAsSound(id, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a
     * back-press goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 call setAsSound for the kept row when
     * the first result is granted, and an empty grantResults counts as refused. The pending values
     * are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the type and row and offers to open the system write-settings screen for this package;
     * the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int soundType, final int id) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = id;
        final String message = this.getString(com.mivorio.dev704580.app868486.R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio461348.this.pendingPermissionType = -1;
                        Audio461348.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                        Audio461348.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio461348.this.pendingPermissionType = -1;
                        Audio461348.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio461348.this.pendingPermissionType = -1;
                Audio461348.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases get true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the info-dialog text for a live stream from its ShoutcastMetadata and shows dialog 2,
     * posted to the handler so it runs on the main thread. The title gets the current song after a
     * blank line, so "Radio" with song "News" gives "Radio", two line separators, then "News". The
     * shoutcast section lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio461348.this.removeDialog(3);
                    // The empty marker is compared by reference; null or that marker shows only
                    // the item's title.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        Audio461348.this.trackInfoTitle = item.title;
                        Audio461348.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio461348.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            Audio461348.this.trackInfoTitle = item.title;
                        }
                        // A status other than 0 reads as online.
                        Audio461348.this.trackInfoShoutcast = Audio461348.this.getString((info.status != 0) ? com.mivorio.dev704580.app868486.R.string.metadata_status_online : com.mivorio.dev704580.app868486.R.string.metadata_status_offline) + newline + Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_max_listeners, info.maxListeners) + newline + Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio461348.this.trackInfoArtist = "";
                    Audio461348.this.trackInfoAlbum = "";
                    Audio461348.this.trackInfoYear = "";
                    Audio461348.this.trackInfoDescription = item.description;
                    Audio461348.this.trackInfoScrollY = 0;
                    Audio461348.this.showingTrackInfo = true;
                    Audio461348.this.showDialog(2);
                    Audio461348.this.isNewTrack(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml. With lastBadHtml "a", "b" is new and "a" is
     * not; a null uri is never new.
     */
    private boolean isNewTrack(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
     * shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept so onPrepareDialog and onSaveInstanceState can reach its views.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev704580.app868486.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev704580.app868486.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear the flag, so a later save does not record the
                        // dialog as open.
                        Audio461348.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio461348.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(com.mivorio.dev704580.app868486.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; nothing is done when no task is held.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio461348.this.trackInfoTask != null) {
                            Audio461348.this.trackInfoTask.cancel(true);
                            Audio461348.this.trackInfoTask = null;
                            Audio461348.this.pendingTrackItem = null;
                            Audio461348.this.removeDialog(3);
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

    /**
     * Runs each time a managed dialog is shown. Id 2 copies the trackInfo fields into the dialog,
     * and id 3 starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(this.getString(com.mivorio.dev704580.app868486.R.string.track_has_no_title));
                }
            }
            final View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_text);
            // Each section is a heading, a rule line and a text view, shown with its text when the
            // field is non-empty and set to GONE otherwise; album, year, shoutcast and description
            // below follow the same pattern.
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
            final View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_text);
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
            final View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_text);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_text);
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
            final View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out; a fresh
                        // fetch leaves trackInfoScrollY at 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio461348.this.trackInfoScrollY);
                            }
                        });
                    }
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
                }
            }
        }
        else if (id == 3) {
            // Picks the fetch by item kind: live streams use ShoutcastMetadataTask, assets use
            // AssetMetadataTask on a file descriptor, and others use RemoteMetadataTask on the
            // uri. With no item an error dialog is shown.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live uri equal to lastBadHtml skips the network and goes straight to
                    // onTrackInfoLoaded with the empty marker.
                    if (this.isNewTrack(item.url)) {
                        final MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final ShoutcastMetadata streamInfo) {
                                Audio461348.this.onTrackInfoLoaded(item, streamInfo);
                            }
                        };
                        final ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    this.onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live results supply artist, album and year, and an empty marker also records
                // the uri in lastBadHtml.
                final MetadataTask.Listener callback = new MetadataTask.Listener() {
                    @Override
                    public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
                        Audio461348.this.trackInfoTask = null;
                        Audio461348.this.pendingTrackItem = null;
                        Audio461348.this.removeDialog(3);
                        Audio461348.this.trackInfoTitle = item.title;
                        Audio461348.this.trackInfoShoutcast = "";
                        Audio461348.this.trackInfoArtist = metadata.getArtist();
                        Audio461348.this.trackInfoAlbum = metadata.getAlbum();
                        Audio461348.this.trackInfoYear = metadata.getYear();
                        Audio461348.this.trackInfoDescription = item.description;
                        Audio461348.this.trackInfoScrollY = 0;
                        Audio461348.this.showingTrackInfo = true;
                        Audio461348.this.showDialog(2);
                        if (metadata == ShoutcastMetadata.empty()) {
                            Audio461348.this.lastBadHtml = item.url;
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.trackInfoTask = task;
                    try {
                        final String fileName = item.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3", and a
                        // null or empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset can't be opened as a
                        // descriptor, as for a missing or compressed file; the catch then shows
                        // the dialog with just the title and description.
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio461348.this.removeDialog(3);
                                    Audio461348.this.trackInfoTitle = item.title;
                                    Audio461348.this.trackInfoShoutcast = "";
                                    Audio461348.this.trackInfoArtist = "";
                                    Audio461348.this.trackInfoAlbum = "";
                                    Audio461348.this.trackInfoYear = "";
                                    Audio461348.this.trackInfoDescription = item.description;
                                    Audio461348.this.trackInfoScrollY = 0;
                                    Audio461348.this.showingTrackInfo = true;
                                    Audio461348.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote tracks are fetched by uri.
                final RemoteMetadataTask task = new RemoteMetadataTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[] { item.url });
                return;
            }
            // No item to look up: the dialog shows the error text in the artist section, the only
            // text it carries.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio461348.this.removeDialog(3);
                        Audio461348.this.trackInfoTitle = "";
                        Audio461348.this.trackInfoShoutcast = "";
                        Audio461348.this.trackInfoArtist = Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item);
                        Audio461348.this.trackInfoAlbum = "";
                        Audio461348.this.trackInfoYear = "";
                        Audio461348.this.trackInfoDescription = "";
                        Audio461348.this.trackInfoScrollY = 0;
                        Audio461348.this.showingTrackInfo = true;
                        Audio461348.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, setRingtoneWithPermission resumes and may still ask for storage
     * permission; if not, the pending values are cleared. The base class always sees the result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE, and a device without telephony reports
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for one row after checks in order: storage mounted, a list, an
     * item at a valid row, not a live stream, and for a ringtone a phone device. Each failed check
     * shows its own toast. The item, the list folder and the RingtoneManager type go in the
     * intent.
     */
    private void setAsSound(final int id, final int kind) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(id)) {
                    item = this.playlist.getItem(id);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_live_stream, this.getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneDevice() && kind == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", kind);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three TYPE_ constants.
     */
    private String getSoundTypeName(final int kind) {
        String typeName = null;
        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(com.mivorio.dev704580.app868486.R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(com.mivorio.dev704580.app868486.R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(com.mivorio.dev704580.app868486.R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(kind));
            }
        }
        return typeName;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text inside listening_to. With a title, the present album, artist and year follow
     * in that order in parentheses, separated by commas, then the url when shareable; title
     * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". Without a title the url
     * alone is used, and with neither the format gets an empty string.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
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
                shareText = title;
            }
            else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    shareText = item.url;
                }
            }
        }
        return this.getString(com.mivorio.dev704580.app868486.R.string.listening_to, shareText);
    }

    /**
     * Dispatches control buttons by view id. Play hands the local list to the service and plays
     * its current index, or 0 without a list; pause and stop send service actions; previous and
     * next drive the service when it plays this list, else move the local index and redraw the
     * rows.
     */
    @Override
    public void onClick(final View button) {
        if (button == null) {
            return;
        }
        final int viewId = button.getId();
        if (viewId == com.mivorio.dev704580.app868486.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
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
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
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
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == com.mivorio.dev704580.app868486.R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // step.
            final Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.mivorio.dev704580.app868486.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.mivorio.dev704580.app868486.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.mivorio.dev704580.app868486.R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets the flag
     * onCreateOptionsMenu reads.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if there is one and clears the deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service plays this list, the seek bar is
     * enabled, sized to the duration and set to the position, the title may be refreshed, and the
     * progress chain starts if playing; otherwise everything resets to the no-track state with a
     * blinking time. The seek bar is looked up on each call, and without it nothing happens.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten when the view was dropped, nothing is recorded, or the
                // no-track text is showing; other text already shown, such as an error message, is
                // kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTime(TimeFormatter.format(pos));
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
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list, and the time label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio461348.this.audioService != null) {
                        if (Audio461348.this.isCurrentPlaylistPlaying()) {
                            Audio461348.this.audioService.seekTo(progress);
                        }
                        Audio461348.this.setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(com.mivorio.dev704580.app868486.R.string.no_track));
        this.startTimeBlink();
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved list file with the given maximum age; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.LOAD", null, this, Audio461348_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461348_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The list goes to the manager through setCurrentPlaylist before the SAVE intent, so it is in
     * place before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.action.SAVE", null, this, Audio461348_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461348_playlist.json");
        Audio461348_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing and the service
     * holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showingPause = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.play);
        }
        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode restore
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending with
     * the active tint; OFF and any other mode show the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView)this.findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, com.mivorio.dev704580.app868486.R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so quick taps replace its text instead of queueing more toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The label is found once and reused until the field is cleared; nothing is shown while it is
     * missing.
     */
    private void setTotalTime(final String time) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(time);
        }
    }

    /**
     * Looking up the label here is what lets startTimeBlink and the blinker reach it later.
     */
    private void setCurrentTime(final String time) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the title survives a save even when the
     * view is absent.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts blinking only once the time label has been looked up, and leaves it visible for the
     * first phase.
     */
    private void startTimeBlink() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.start();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound and a file with this name exists in its cache
     * directory; a null or empty name gives false.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    private static String formatTime(final int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Zeroes the seek bar and time label, looking up the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Stops the blinker and makes the time visible, since a stop can land in the hidden phase.
     */
    private void stopTimeBlink() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Carries the service's current track and state over into a newly loaded copy of the playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list is identical to the list being replaced, its index is
                // not searched for and only the playback state is copied. A list that is not the
                // same ends the method with the service untouched.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list's item there is
                    // the item the service is playing. Otherwise the item is searched for in the
                    // new list, first as an item and then by uri, so a reloaded list made of new
                    // objects still finds it.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the service is
                // given it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Called after the list or service changes so both icons match the current modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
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
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio461348_PlaylistManager. A loaded or expanded list is taken from
     * the manager's current playlist, given the current modes, synced with the service and shown;
     * a list that could not be loaded is expanded instead; among the ERROR statuses only
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service gets the new list only
                // when it exists and holds either no list or the same list as the old one, so a
                // service playing another list keeps it.
                boolean updateService = true;
                if (Audio461348.this.audioService == null || Audio461348.this.audioService.getPlaylist() != null && !Audio461348.this.audioService.getPlaylist().isSamePlaylist(Audio461348.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap so the new list carries the current choices.
                final Playlist.RepeatMode repeatMode = Audio461348.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio461348.this.getShuffleMode();
                final Playlist newPlaylist = Audio461348_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio461348.this.playlist = newPlaylist;
                    Audio461348.this.playlist.repeatMode = repeatMode;
                    Audio461348.this.playlist.shuffleMode = shuffleMode;
                    Audio461348.this.syncServicePlaylist(Audio461348.this.playlist);
                    Audio461348.this.updateList();
                    Audio461348.this.updateModeIndicators();
                    Audio461348.this.savePlaylist();
                    if (updateService) {
                        Audio461348.this.audioService.setPlaylist(Audio461348.this.playlist);
                        Audio461348.this.audioService.startIndex = 0;
                    }
                    Audio461348.this.refreshPlayerState();
                    // A paused track of this list shows a steady time, as in onServiceConnected.
                    if (Audio461348.this.audioService != null && Audio461348.this.isCurrentPlaylistPlaying() && Audio461348.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio461348.this.stopTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so it is built from the resource arrays by an
                // expansion.
                Audio461348.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio461348.this.audioService == null || Audio461348.this.audioService.getPlaylist() != null && !Audio461348.this.audioService.getPlaylist().isSamePlaylist(Audio461348.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio461348.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio461348.this.getShuffleMode();
                final Playlist newPlaylist = Audio461348_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio461348.this.playlist = newPlaylist;
                    Audio461348.this.playlist.repeatMode = repeatMode;
                    Audio461348.this.playlist.shuffleMode = shuffleMode;
                    Audio461348.this.syncServicePlaylist(Audio461348.this.playlist);
                    Audio461348.this.updateList();
                    Audio461348.this.updateModeIndicators();
                    if (updateService) {
                        Audio461348.this.audioService.setPlaylist(Audio461348.this.playlist);
                        Audio461348.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no list.
                Audio461348.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts are handled here, and their status extra must be a
            // PlaylistStatus name for valueOf.
            if (!"com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev704580.app868486.Audio461348.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING: {
                            Audio461348.this.stopRefreshAnimation();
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
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a PlaybackCacheTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A second LOADED while a scan runs starts no new one.
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new PlaybackCacheTask();
                cacheTask.activity = Audio461348.this;
                cacheTask.execute();
            }
            // Rows are redrawn for every cache broadcast, so download and delete states show at
            // once.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null while not registered; onStart creates and registers it, and onStop unregisters and
     * clears it.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Turns AudioService broadcasts into view updates; every broadcast is ignored unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio461348.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, as valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title and pause button, blinks the time and zeroes the
                    // bar.
                    case Preparing: {
                        if (Audio461348.this.audioService != null) {
                            Audio461348.this.setTrackTitle(Audio461348.this.audioService.getNowPlayingText());
                        }
                        Audio461348.this.updatePlayPauseButtons(true);
                        Audio461348.this.startTimeBlink();
                        if (Audio461348.this.seekBar != null) {
                            Audio461348.this.seekBar.setProgress(0);
                        }
                        Audio461348.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, blinks, and blanks a real title while
                    // leaving the no-track text.
                    case Stopped: {
                        Audio461348.this.resetProgress();
                        Audio461348.this.updatePlayPauseButtons(false);
                        Audio461348.this.startTimeBlink();
                        if (Audio461348.this.statusText != null && !Audio461348.this.statusText.equals(Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                            Audio461348.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress chain.
                    case Playing: {
                        Audio461348.this.refreshPlayerState();
                        Audio461348.this.updatePlayPauseButtons(true);
                        Audio461348.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio461348.this.updatePlayPauseButtons(false);
                        Audio461348.this.stopTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows redraw after each state change, so row states follow playback.
                final RecyclerView.Adapter adapter = Audio461348.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions from the service move the bar and label; nothing moves after onStop
            // dropped the bar.
            if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio461348.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    Audio461348.this.seekBar.setProgress(position);
                    Audio461348.this.setCurrentTime(formatTime(position));
                }
                return;
            }
            // An empty text shows the no-track string; while stopped with a real title showing,
            // the title is blanked instead.
            if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.no_track);
                }
                else if (Audio461348.this.audioService != null && Audio461348.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio461348.this.statusText != null && !Audio461348.this.statusText.equals(Audio461348.this.getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio461348.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio461348.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background scan that matches the cache entries of the list's tracks with the files on disk
     * and with what the service plays. activity must be set before execute. doInBackground returns
     * a Boolean telling whether an entry changed, and onPostExecute then redraws the rows unless
     * cancelled.
     */
    final class PlaybackCacheTask extends AsyncTask
    {
        Audio461348 activity;

        @Override
        protected final void onPostExecute(final Object value) {
            final Boolean updateList = (Boolean)value;
            if (!this.isCancelled() && updateList && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean playlistChanged = false;
            // Without a list or a bound cache service nothing is checked and the result is false.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another list in the service, the empty item makes no row match the
                    // playing track.
                    final AudioItem playItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String name = item.url;
                            final boolean itemMatches = item.isSameTrack(playItem);
                            if (this.activity.cacheService.hasItem(name)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(name);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; with caching on and the file missing, the flag is cleared
                                // and the result becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloadedFlag(name, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(name, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // are started.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        this.activity.cacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !itemMatches)) {
                                    this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The track the service plays gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left alone.
                            if (sameList && itemMatches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded checks run, and a flagged entry whose
                    // file is present counts as no change.
                    final int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String name = item.url;
                            if (this.activity.cacheService.hasItem(name)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(name);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloadedFlag(name, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(name, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
